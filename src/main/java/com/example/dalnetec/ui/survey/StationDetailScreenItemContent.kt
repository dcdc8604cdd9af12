/*
 * Renders one shot row of a lazy list by taking the shot at the given index, working out its
 * target label, and deciding whether an inverse action is offered. It then passes remembered
 * callbacks to ShotRow. Adding an inverse calls the view model directly, while a delete request
 * only records the shot id in the shared shotIdPendingDelete state.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation

class StationDetailScreenItemContent(
  private val items: List<SurveyShot>,
  private val vm: StationDetailViewModel,
  private val stations: State<List<SurveyStation>>,
  private val entryMode: State<SurveyEntryMode>,
  private val shotIdPendingDelete: MutableState<String?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Index must lie within items, or the lookup throws.
    val shot = items[index]
    val radialFallback = stringResource(R.string.stations_shot_radial_short)
    // Prefer the target station's code, then the virtual arrival code, then the generic radial label
    val targetLabel = shot.toStationId?.let({ toId -> stations.value.firstOrNull({ st
      -> st.id == toId })?.code }) ?: shot.radialVirtualArrivalCode ?: radialFallback
    // The inverse is offered only in VISUAL_TOPO mode, and only for shots that end at a real
    // station.
    val canInverse = entryMode.value == SurveyEntryMode.VISUAL_TOPO &&
        shot.toStationId != null
    // Unlike canInverse, this ignores the entry mode.
    val inverseOnBack = shot.toStationId != null
    val onAddInverse = remember(vm, shot) {
      {
        vm.addInverseShot(shot.id)
      }
    }
    val onRequestDelete = remember(shot) {
      {
        shotIdPendingDelete.value = shot.id
      }
    }
    ShotRow(shot, targetLabel, canInverse, inverseOnBack, onAddInverse, onRequestDelete)
  }
}
