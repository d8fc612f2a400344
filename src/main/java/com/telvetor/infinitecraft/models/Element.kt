/*
 * Holds an element's name and emoji; getStringElement joins them as "emoji name".
 */
package com.telvetor.infinitecraft.models

import java.io.Serializable

data class Element(
    val name: String,
    val emoji: String
) : Serializable {
    fun getStringElement(): String {
        return "$emoji $name"
    }
}
