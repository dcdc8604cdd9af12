package com.example.dalnetec.ui.points

/** 默认项函数：对任意项返回 null。 */
internal object PointItemDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to item position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
