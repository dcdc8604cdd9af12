/*
 * Parsed legs plus errors; ok needs no errors and at least one leg.
 */
package com.example.dalnetec.data.survey

data class TroxParseResult(
    val legs: List<TroxParsedLeg>,
    val errors: List<String>,
) {
    val ok: Boolean get() = errors.isEmpty() && legs.isNotEmpty()
}
