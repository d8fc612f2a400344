/*
 * Drives the box, where placed chips live, through Host's touch and drag helpers: a drop, a drag
 * that ends outside, the double-tap copy, the brush and the rate prompt. The rate tests first
 * backdate the install time and register which address may be opened, then time the prompt by
 * moving the main looper's clock with Host.settle.
 */
package com.telvetor.infinitecraft

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BoxTest {

    @Test
    fun droppedChipLandsCentredOnTheFingerAndADragEndedOutsidePlacesNothing() {
        val activity = Host.start()
        val water = Host.bottomChip(activity, "Water")

        val placed = Host.dropBottomChip(activity, "Water", 150f, 200f)
        assertEquals(listOf(placed), Host.boxChips(activity))
        assertEquals("💧 Water", placed.chipView.text.toString())
        // The chip is centred on the drop point: with a bottom chip 120 wide, x is 150 - 60 = 90,
        // the half width being taken in whole pixels.
        assertEquals((150 - water.width / 2).toFloat(), placed.x)
        assertEquals((200 - water.height / 2).toFloat(), placed.y)

        val carried = Host.pressBottomChip(activity, "Fire")
        Host.drag(activity, DragEvent.ACTION_DRAG_STARTED, carried, "Fire")
        // A drag that ends with result false, as when released outside any target, must add no
        // chip.
        Host.drag(activity, DragEvent.ACTION_DRAG_ENDED, carried, "Fire", result = false)
        Host.settle(100)
        assertEquals(listOf(placed), Host.boxChips(activity))
    }

    @Test
    fun doubleTapPutsACopyRightOfTheChip() {
        val activity = Host.start()
        val chip = Host.dropBottomChip(activity, "Fire", 100f, 100f)
        Host.settle(100)

        // Two taps 80 ms apart count as a double tap, and the 600 ms afterwards lets the copy
        // appear.
        Host.touch(chip.chipView, MotionEvent.ACTION_DOWN)
        Host.touch(chip.chipView, MotionEvent.ACTION_UP)
        Host.settle(80)
        Host.touch(chip.chipView, MotionEvent.ACTION_DOWN)
        Host.touch(chip.chipView, MotionEvent.ACTION_UP)
        Host.settle(600)

        val copy = Host.boxChips(activity).single { it !== chip }
        assertEquals("🔥 Fire", copy.chipView.text.toString())
        // The copy sits 30 past the right edge on the same row: a chip at x 40 and 100 wide gives
        // a copy at 170.
        assertEquals(chip.x + chip.width + 30, copy.x)
        assertEquals(chip.y, copy.y)
    }

    @Test
    fun brushRemovesEveryBoxChipAndLeavesOtherViews() {
        val activity = Host.start()
        Host.dropBottomChip(activity, "Water", 60f, 100f)
        Host.dropBottomChip(activity, "Earth", 200f, 100f)
        val other = View(activity)
        Host.box(activity).addView(other)

        activity.findViewById<View>(R.id.button_clean).performClick()

        assertTrue(Host.boxChips(activity).isEmpty())
        // Only chips are removed: the plain view stays and, with both chips gone, is the first
        // child.
        assertEquals(other, Host.box(activity).getChildAt(0))
    }

    private fun installedDaysAgo(days: Long) {
        // Whole days in milliseconds, 3 days being 259,200,000; commit writes at once, so the
        // activity started next reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE).edit()
            .putLong("installationDate", System.currentTimeMillis() - days * 24 * 60 * 60 * 1000).commit()
    }

    private fun answerViews(url: String) {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
        // With checkActivities on, Robolectric fails any start that no registered activity
        // resolves, so only the registered address can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    }

    @Test
    fun ratePromptComesTwoSecondsAfterANewChipOnceEverAfterTwoDays() {
        installedDaysAgo(3)
        answerViews("market://details?id=com.telvetor.infinitecraft")
        val activity = Host.start()

        Host.pressBottomChip(activity, "Water")
        // The delay counts from the press: no dialog at 1900 ms, one by 2100 ms.
        Host.settle(1900)
        assertNull(ShadowDialog.getLatestDialog())
        Host.settle(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals("market://details?id=com.telvetor.infinitecraft", shadowOf(activity).nextStartedActivity.dataString)

        Host.pressBottomChip(activity, "Fire")
        Host.settle(2100)
        // A later new chip after the answered prompt raises no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun rateYesOpensTheWebPageWhenNoStoreAppTakesIt() {
        installedDaysAgo(3)
        // Only the web address resolves here, so the positive answer must fall back to the web
        // page.
        answerViews("https://play.google.com/store/apps/details?id=com.telvetor.infinitecraft")
        val activity = Host.start()
        Host.pressBottomChip(activity, "Water")
        Host.settle(2100)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()

        assertEquals("https://play.google.com/store/apps/details?id=com.telvetor.infinitecraft",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun noRatePromptWithinTwoDays() {
        // One day is under the two-day threshold, so no prompt comes even after the two seconds.
        installedDaysAgo(1)
        val activity = Host.start()
        Host.pressBottomChip(activity, "Water")
        Host.settle(2100)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
