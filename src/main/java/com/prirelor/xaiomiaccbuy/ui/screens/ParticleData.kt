/*
 * Immutable record of one particle's position, color, size and speed.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.ui.graphics.Color

data class ParticleData(
    val x: Float,
    val y: Float,
    val color: Color,
    val size: Float,
    val speed: Float
)
