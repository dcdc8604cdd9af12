/*
 * Key function that returns null for every item it receives.
 */
package com.example.dalnetec.ui.survey

object StationDetailScreenItemsNullKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
