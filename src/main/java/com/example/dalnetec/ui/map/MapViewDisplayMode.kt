/*
 * The two views the plan/profile switcher buttons choose between.
 */
package com.example.dalnetec.ui.map

enum class MapViewDisplayMode { PLAN, PROFILE_DEV }
