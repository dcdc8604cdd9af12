package com.example.dalnetec.data

import java.util.UUID

/** Project (a cave). */
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
)
