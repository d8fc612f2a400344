/*
 * Stores the element list as one JSON string under a single key in private shared preferences,
 * with Gson converting in both directions. getElementList returns an empty list when nothing has
 * been saved yet.
 */
package com.telvetor.infinitecraft.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvetor.infinitecraft.models.Element
import java.util.ArrayList

class ElementSharedPreferences(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("ElementPreferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveElementList(elements: ArrayList<Element>) {
        val jsonString = gson.toJson(elements)
        sharedPreferences.edit().putString("elementList", jsonString).apply()
    }

    fun getElementList(): ArrayList<Element> {
        val jsonString = sharedPreferences.getString("elementList", null)
        return if (jsonString != null) {
            // The TypeToken keeps the Element type argument, which generic erasure would otherwise
            // lose.
            val type = object : TypeToken<ArrayList<Element>>() {}.type
            gson.fromJson<ArrayList<Element>>(jsonString, type)!!
        } else {
            ArrayList()
        }
    }
}
