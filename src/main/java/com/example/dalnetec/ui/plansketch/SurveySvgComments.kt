/*
 * Carries the two SVG comment strings (a header and a walls-only note) for plan and profile
 * export. The `plan` and `profile` factories read both strings from Android string resources, so
 * the text follows the app's language. The `ForTests` factories return fixed English text so that
 * JVM tests can build the value without a `Resources` instance.
 */
package com.example.dalnetec.ui.plansketch

import android.content.res.Resources
import com.example.dalnetec.R

/**
 * SVG comment strings in the app's language (from Android Resources).
 */
data class SurveySvgComments(
    val header: String,
    val wallsOnly: String,
) {
    companion object {
        /** Plan export. */
        fun plan(resources: Resources): SurveySvgComments = SurveySvgComments(
            header = resources.getString(R.string.svg_comment_plan_header),
            wallsOnly = resources.getString(R.string.svg_comment_plan_walls_only),
        )

        /**
         * Profile counterpart of `plan`, reading the profile header and walls-only strings.
         */
        fun profile(resources: Resources): SurveySvgComments = SurveySvgComments(
            header = resources.getString(R.string.svg_comment_profile_header),
            wallsOnly = resources.getString(R.string.svg_comment_profile_walls_only),
        )

        /** For JVM unit tests only (no Android Resources). */
        fun planForTests() = SurveySvgComments(
            header = "DalneTec: plan in metres (E, N). y = -N. ",
            wallsOnly = "Outer walls only — network in .trox. ",
        )

        /**
         * Fixed profile text for JVM tests, mirroring `planForTests`.
         */
        fun profileForTests() = SurveySvgComments(
            header = "DalneTec: developed profile in metres (S, Z). y = -Z. ",
            wallsOnly = "Outer walls only — skeleton in .trox. ",
        )
    }
}
