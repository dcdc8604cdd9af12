/*
 * Adapts a per-item contentType function into an index-based one by looking up items[index].
 */
package com.example.dalnetec.ui.survey

class StationDetailScreenItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>
) : Function1<Any?, Any?> {
  override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
