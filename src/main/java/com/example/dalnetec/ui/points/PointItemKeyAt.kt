/*
 * Turns an item key function into an index-based one; out-of-range indices throw.
 */
package com.example.dalnetec.ui.points

/** i -> key.invoke(items[i]). */
internal class PointItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
