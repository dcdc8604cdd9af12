/*
 * Turns an item-to-content-type function into an index-based one by looking up items[i].
 */
package com.example.dalnetec.ui.points

/** i -> contentType.invoke(items[i]). */
internal class PointItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
