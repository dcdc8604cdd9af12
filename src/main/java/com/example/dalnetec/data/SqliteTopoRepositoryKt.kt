/*
 * Defines the topo repository log tag and the default layer colour as an Int.
 */
@file:JvmName("SqliteTopoRepositoryKt")

package com.example.dalnetec.data

private const val TOPO_REPO_LOG = "SqliteTopoRepository"

internal const val DEFAULT_LAYER_COLOR = 0xFF2196F3.toInt()
