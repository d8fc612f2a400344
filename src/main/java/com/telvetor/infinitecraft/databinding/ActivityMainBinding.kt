/*
 * The view binding of activity_main, as Gradle's view binding would generate it: inflate builds the
 * layout and root is its top view.
 */
package com.telvetor.infinitecraft.databinding

import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.telvetor.infinitecraft.R

class ActivityMainBinding private constructor(val root: ConstraintLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            return ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as ConstraintLayout)
        }
    }
}
