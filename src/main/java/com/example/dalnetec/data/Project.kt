package com.example.dalnetec.data

import java.util.UUID

/** Projet / cavité. */
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
)
