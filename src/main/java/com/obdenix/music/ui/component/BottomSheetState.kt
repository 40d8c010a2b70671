/*
 * Holds the sheet position in an Animatable that starts collapsed; snapTo jumps at once, while
 * collapseSoft and expandSoft animate to a bound and suspend until the animation ends.
 */
package com.obdenix.music.ui.component

import androidx.compose.animation.core.Animatable

class BottomSheetState(val collapsedBound: Float, val expandedBound: Float) {
    private val animatable = Animatable(collapsedBound)
    val value get() = animatable.value

    suspend fun snapTo(value: Float) = animatable.snapTo(value)

    suspend fun collapseSoft() = animatable.animateTo(collapsedBound)

    suspend fun expandSoft() = animatable.animateTo(expandedBound)
}
