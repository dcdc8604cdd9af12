/*
 * Outcome of adding a shot: the new shot's id, or the validation error that stopped it.
 */
package com.example.dalnetec.data.survey

sealed class SurveyShotAddResult {
    data class Success(val shotId: String) : SurveyShotAddResult()
    data class Failure(val error: SurveyShotValidationError) : SurveyShotAddResult()

    val isSuccess: Boolean get() = this is Success
}
