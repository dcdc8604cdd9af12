package com.example.dalnetec.ui.survey

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle

import kotlinx.coroutines.flow.FlowCollector

// Reopens the terrain view when a radial result asks for it, consuming the saved-state flags
private class StationsScreenCollector<T>(
  private val handle: SavedStateHandle,
  private val terrainDefaultFromStationId: MutableState<String?>,
  private val showTerrain: MutableState<Boolean>
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) {
      // Read the id before it is removed below; a missing key yields null.
      terrainDefaultFromStationId.value = handle.get<String>("radial_result_terrain_from_station_id")
      // Clear the flag so the same saved result does not reopen the terrain again.
      handle["radial_result_reopen_terrain"] = false
      handle.remove<String>("radial_result_terrain_from_station_id")
      showTerrain.value = true
    }
  }
}
