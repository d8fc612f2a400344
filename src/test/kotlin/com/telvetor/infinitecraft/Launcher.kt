/*
 * Starts the app as its host would, for a person to try; not a test (surefire runs it only when
 * named, see the README). It runs the stand-in combine server and points combine.url at it, builds
 * MainActivity with Robolectric, lets the start settle and prints what the screen shows.
 */
package com.telvetor.infinitecraft

import android.widget.TextView
import combine.CombineServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val server = CombineServer(0)
        System.setProperty("combine.url", server.url)
        val activity = Host.start()
        println("Elements: " + Host.bottomChips(activity).joinToString("  ") { it.text })
        println("Counter: " + activity.findViewById<TextView>(R.id.elementCount).text)
        server.stop()
    }
}
