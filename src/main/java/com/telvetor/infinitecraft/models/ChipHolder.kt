/*
 * Pairs a ChipViewHolder with x and y coordinates, marked Serializable.
 */
package com.telvetor.infinitecraft.models

import java.io.Serializable

class ChipHolder(var chipViewHolder: ChipViewHolder, var x: Float, var y: Float) : Serializable
