/*
 * Stand-in for the ad service's load error (play-services-ads is not served here).
 */
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
