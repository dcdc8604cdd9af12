/*
 * Names the two surfaces a sketch can be worked on: PLAN and PROFILE_DEV.
 */
package com.example.dalnetec.ui.plansketch

enum class PlanSketchWorkSurface {
    PLAN,
    PROFILE_DEV,
}
