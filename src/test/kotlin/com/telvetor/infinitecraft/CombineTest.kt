/*
 * Checks that combining chips in the box asks the combine server and acts on its answer: a new
 * result, an owned one, Nothing, or no connection. Each test starts its own server on a free port
 * and points the combine.url property at it; both are undone afterwards so no test sees another's
 * server. Answers come on another thread, so checks go through Host.waitFor.
 */
package com.telvetor.infinitecraft

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import combine.CombineServer
import com.telvetor.infinitecraft.models.ChipViewHolder
import com.telvetor.infinitecraft.utils.ElementSharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CombineTest {
    /**
     * Nullable and reassignable so the unreachable test can swap in a server on a chosen port,
     * which stopServer then stops.
     */
    private var server: CombineServer? = null

    @Before
    fun startServer() {
        server = CombineServer(0)
        System.setProperty("combine.url", server!!.url)
    }

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty("combine.url")
    }

    private fun texts(chips: List<ChipViewHolder>) = chips.map { it.chipView.text.toString() }

    /** Presses a box chip, moves it by (dx, dy) and releases it there. */
    private fun move(chip: ChipViewHolder, dx: Float, dy: Float) {
        // The press is at (0, 0), so dx and dy are how far the chip travels.
        Host.touch(chip.chipView, MotionEvent.ACTION_DOWN)
        Host.touch(chip.chipView, MotionEvent.ACTION_MOVE, dx, dy)
        Host.touch(chip.chipView, MotionEvent.ACTION_UP, dx, dy)
    }

    @Test
    fun bottomChipDroppedOnBoxChipCombines() {
        val activity = Host.start()
        val water = Host.dropBottomChip(activity, "Water", 100f, 100f)
        Host.settle(100)
        // Taken before the combine, since the result must take the target's place.
        val target = Pair(water.x, water.y)

        Host.dropBottomChip(activity, "Fire", 100f, 100f)
        Host.waitFor { "💨 Steam" in texts(Host.boxChips(activity)) }

        val crafted = Host.boxChips(activity).single()
        assertEquals("💨 Steam", crafted.chipView.text.toString())
        assertEquals(target, Pair(crafted.x, crafted.y))
        // The label shows because the server marks Steam new the first time it hands it out; the
        // counter then reads 1.
        assertEquals(View.VISIBLE, crafted.textView.visibility)
        assertEquals("💨 Steam", Host.bottomChips(activity).last().text.toString())
        assertEquals("Steam", ElementSharedPreferences(activity).getElementList().last().name)
        assertEquals("1", activity.findViewById<TextView>(R.id.elementCount).text.toString())
    }

    @Test
    fun boxChipMovedOntoAnotherCombinesAndOwnedElementsAreNotAddedTwice() {
        val activity = Host.start()
        // Each round uses its own row, 150 then 300, so the new pair doesn't meet the Steam left
        // from round one.
        for (round in 1..2) {
            val water = Host.dropBottomChip(activity, "Water", 60f, 150f * round)
            val fire = Host.dropBottomChip(activity, "Fire", 200f, 150f * round)
            Host.settle(100)
            move(fire, water.x - fire.x, 0f)
            Host.waitFor { Host.boxChips(activity).none { it === water } }

            assertEquals(List(round) { "💨 Steam" }, texts(Host.boxChips(activity)))
            // Only the first Steam is new, so only its label shows.
            assertEquals(round == 1, Host.boxChips(activity).last().textView.visibility == View.VISIBLE)
        }
        // Four starters plus Steam once: the second Steam adds nothing to the chips, the saved
        // list or the counter.
        assertEquals(5, Host.bottomChips(activity).size)
        assertEquals(5, ElementSharedPreferences(activity).getElementList().size)
        assertEquals("1", activity.findViewById<TextView>(R.id.elementCount).text.toString())
    }

    @Test
    fun nothingLeavesBothChips() {
        val activity = Host.start()
        val earth = Host.dropBottomChip(activity, "Earth", 60f, 100f)
        val other = Host.dropBottomChip(activity, "Earth", 200f, 100f)
        Host.settle(100)

        move(other, earth.x - other.x, 0f)
        // Right after release the target's outline is 4 wide while the answer is pending, and back
        // to 2 once Nothing is handled; both chips stay.
        assertEquals(4f, earth.chipView.chipStrokeWidth)
        Host.waitFor { earth.chipView.chipStrokeWidth == 2f }

        assertEquals(listOf("🌍 Earth", "🌍 Earth"), texts(Host.boxChips(activity)))
        assertEquals(4, Host.bottomChips(activity).size)
    }

    @Test
    fun unreachableServerShowsNoConnectionAndALaterCombineStillRuns() {
        server!!.stop()
        // Opening and closing a socket on port 0 gives a port with nothing listening, so the
        // request is refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("combine.url", "http://127.0.0.1:$port/")
        val activity = Host.start()
        val water = Host.dropBottomChip(activity, "Water", 60f, 100f)
        val fire = Host.dropBottomChip(activity, "Fire", 200f, 100f)
        Host.settle(100)

        move(fire, water.x - fire.x, 0f)
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        assertEquals(2, Host.boxChips(activity).size)

        // A server on that port makes the address reachable again; Fire still lies on Water, so a
        // release without movement retries the combine.
        server = CombineServer(port)
        move(fire, 0f, 0f)
        Host.waitFor { Host.boxChips(activity).size == 1 }
        assertEquals(listOf("💨 Steam"), texts(Host.boxChips(activity)))
        assertTrue(Host.boxChips(activity).none { it === water })
    }
}
