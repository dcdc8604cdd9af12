/*
 * Keeps five registries, one per resource kind, each a string-keyed mutable map exposed as an
 * extension property on Res. Each map is created lazily on first access, and every later read
 * returns that same instance. The maps start empty, and nothing here adds entries.
 */
package dalnetec.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * lazy uses its default synchronized mode, so only one map is created even if the first reads
 * happen concurrently. The map itself is an ordinary mutable map.
 */
private val allDrawableResourcesLazy = lazy { mutableMapOf<String, DrawableResource>() }

internal val Res.allDrawableResources: MutableMap<String, DrawableResource>
    get() = allDrawableResourcesLazy.value
private val allStringResourcesLazy = lazy { mutableMapOf<String, StringResource>() }

internal val Res.allStringResources: MutableMap<String, StringResource>
    get() = allStringResourcesLazy.value
private val allStringArrayResourcesLazy = lazy { mutableMapOf<String, StringArrayResource>() }

internal val Res.allStringArrayResources: MutableMap<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value
private val allPluralStringResourcesLazy = lazy { mutableMapOf<String, PluralStringResource>() }

internal val Res.allPluralStringResources: MutableMap<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value
private val allFontResourcesLazy = lazy { mutableMapOf<String, FontResource>() }

internal val Res.allFontResources: MutableMap<String, FontResource>
    get() = allFontResourcesLazy.value
