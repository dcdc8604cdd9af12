package com.example.dalnetec.ui.plansketch

/** Main tabs of the plan sketch. */
enum class PlanSketchMainTab(val index: Int) {
    PLAN(0),
    PROFILE_DEV(1),
    TOOLS(2),
    ;

    companion object {
        /**
         * An index with no matching tab, such as 3 or -1, gives PLAN.
         */
        fun fromIndex(index: Int): PlanSketchMainTab =
            entries.firstOrNull { it.index == index } ?: PLAN
    }
}
