/*
 * Declares Res, whose empty nested objects serve as per-kind namespaces, and whose two functions
 * resolve a relative path under this package's fixed composeResources directory.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package dalnetec.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  public object drawable

  public object string

  public object plurals

  public object array

  public object font

  /**
   * For example, readBytes("files/x.bin") suspends while reading
   * composeResources/dalnetec.composeapp.generated.resources/files/x.bin.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/dalnetec.composeapp.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/dalnetec.composeapp.generated.resources/$path")
}
