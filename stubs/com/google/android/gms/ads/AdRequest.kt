/*
 * Stand-in for the ad service's AdRequest (play-services-ads is not served here): a request that
 * carries nothing, built by its Builder.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest {
            return AdRequest()
        }
    }
}
