package com.example.dalnetec.ui.points

/** Default item function: returns null for any item. */
internal object PointItemDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to item position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
