package com.example.dalnetec.ui.plansketch

/**
 * Selects which gesture loop ProfileSketchWorkTabPointerHandler installs for the work tab.
 */
enum class ProfileSketchTool {
    PAN,
    PENCIL,
    DASHED,
    ERASER,
    AREA,
    /** 工作区内点击落点，填写文字（坐标为 longitude,latitude = 测站距,Z） */
    TEXT,
    /** 工作区两次点击，标注距离（米） */
    DIMENSION,
    /** 点击删除文字/面积/线段 */
    DELETE_ANNOTATION,
}
