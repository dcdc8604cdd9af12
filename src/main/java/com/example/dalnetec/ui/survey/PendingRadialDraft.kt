package com.example.dalnetec.ui.survey

/** 尚未写入数据库的射线草稿；[virtualArrival] 为固定编号，如 `D6_R1`。 */
data class PendingRadialDraft(
    val localId: String,
    val virtualArrival: String,
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val note: String?,
)
