/*
 * Turns an item-key function into an index-keyed one through items[index].
 */
package com.example.dalnetec.ui.survey

class StationDetailScreenItemsKey(
  private val key: Function1<Any?, Any>,
  private val items: List<*>
) : Function1<Any?, Any> {
  override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
