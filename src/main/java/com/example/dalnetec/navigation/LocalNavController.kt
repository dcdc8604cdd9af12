package com.example.dalnetec.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavHostController

/**
 * [NavHostController] provided through a [CompositionLocal]; reading it with no provider fails.
 */
@Suppress("unused")
val LocalNavController: ProvidableCompositionLocal<NavHostController> =
    staticCompositionLocalOf {
        // Thrown when read with no provider. Being static, a change to the provided controller
        // recomposes the whole subtree under the provider.
        error(
            "NavController indisponible : envelopper le NavHost avec " +
                "CompositionLocalProvider(LocalNavController provides …).",
        )
    }
