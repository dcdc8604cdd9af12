package com.example.dalnetec.data

/** 工程压缩包导入失败原因 */
enum class WorkBackupPackImportError {
    /** 缺少数据库条目 */
    MISSING_DATABASE,

    /** 数据库还原失败 */
    DATABASE_IMPORT_FAILED,

    /** 读取或写入 I/O 异常 */
    IO_ERROR,
}
