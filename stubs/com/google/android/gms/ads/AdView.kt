/*
 * Stand-in for the ad service's banner view (play-services-ads is not served here): an empty view
 * that the layout holds; loadAd takes the request and never fills.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}
