/*
 * Holds one background circle's position, radius, heading, starting point and opacity.
 */
package com.telvetor.infinitecraft.views

data class Dot(
    var x: Float,
    var y: Float,
    var size: Float,
    val dx: Float,
    val dy: Float,
    val originalX: Float,
    val originalY: Float,
    var alpha: Float
)
