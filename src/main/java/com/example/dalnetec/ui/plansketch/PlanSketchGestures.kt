package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import java.util.concurrent.CancellationException

/**
 * Draft drag: each gesture runs [drag] after the down inside [awaitEachGesture],
 * calls [onDragEnd] when it ends normally, and [onDragCancel] when it is unfinished or cancelled.
 */
internal suspend fun PointerInputScope.sketchDragLoop(
  onDragStart: (Offset) -> Unit,
  onDrag: (Offset) -> Unit,
  onDragEnd: () -> Unit,
  onDragCancel: () -> Unit = onDragEnd,
) {
  while (true) {
    awaitEachGesture {
      // Start even if another handler already consumed the down.
      val down = awaitFirstDown(requireUnconsumed = false)
      onDragStart(down.position)
      try {
        val completed = drag(down.id) { ch ->
          onDrag(ch.position)
          // Consume each move so the pan/zoom handler does not also react.
          ch.consume()
        }
        // drag returns false when the pointer is lost or consumed elsewhere before lifting.
        if (completed) {
          onDragEnd()
        } else {
          onDragCancel()
        }
      } catch (e: CancellationException) {
        // Report cancellation before rethrowing, so a drag interrupted by a pointerInput restart
        // still gets closed and the coroutine still stops.
        onDragCancel()
        throw e
      }
    }
  }
}

internal suspend fun PointerInputScope.sketchTapLoop(
  onTap: (Offset) -> Unit,
) {
  detectTapGestures(onTap = onTap)
}

/** Keeps listening for taps. */
internal suspend fun PointerInputScope.sketchTapForever(
  onTap: (Offset) -> Unit,
) {
  while (true) {
    sketchTapLoop(onTap)
  }
}

/**
 * Two-finger pan/zoom, built on [detectTransformGestures]; rotation is ignored.
 */
internal suspend fun PointerInputScope.sketchPanZoomLoop(
  panZoomLock: Boolean = false,
  onPanZoom: (centroid: Offset, pan: Offset, zoom: Float) -> Unit,
) {
  detectTransformGestures(panZoomLock) { centroid, pan, zoom, _ ->
    onPanZoom(centroid, pan, zoom)
  }
}

/**
 * Main content layer of a tab: hidden with alpha while not shown.
 *
 * While hidden it consumes the first down so touches do not reach the layer below; while shown it
 * consumes nothing.
 */
internal fun Modifier.sketchWorkTabVisible(visible: Boolean): Modifier =
  fillMaxSize().alpha(if (visible) 1f else 0f).then(
    if (visible) {
      Modifier
    } else {
      Modifier.pointerInput(Unit) {
        awaitEachGesture {
          // Only the down is consumed; the moves and ups that follow pass through.
          awaitFirstDown().consume()
        }
      }
    },
  )
