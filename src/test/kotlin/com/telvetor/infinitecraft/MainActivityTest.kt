/*
 * Checks MainActivity's start-up and top controls under Robolectric: seeding the starter elements
 * on a first start and loading the saved list after that, the dot background running until
 * destroy, the search filter, the volume toggle and the logo link. Preferences outlive an activity
 * within one test, so a second start sees what the first saved. Sounds are counted through a
 * MediaPlayer create listener.
 */
package com.telvetor.infinitecraft

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.telvetor.infinitecraft.models.Element
import com.telvetor.infinitecraft.utils.ElementSharedPreferences
import com.telvetor.infinitecraft.views.DotView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartSeedsTheStarterElementsAndTheDotsMoveUntilDestroyed() {
        val activity = Host.start()

        val saved = ElementSharedPreferences(activity).getElementList()
        assertEquals(listOf("Water", "Fire", "Wind", "Earth"), saved.map { it.name })
        assertEquals(Element("Fire", "🔥"), saved[1])
        assertEquals("0", activity.findViewById<TextView>(R.id.elementCount).text.toString())
        // Bottom chips show each saved element's getStringElement text, in the saved order; the
        // starters leave the counter at 0.
        assertEquals(saved.map { it.getStringElement() }, Host.bottomChips(activity).map { it.text.toString() })

        val dots = activity.findViewById<DotView>(R.id.dotView).dots
        // A second of frames must move the dots, and after destroy the same second must leave them
        // where they stopped.
        val before = dots.map { it.x to it.y }
        Host.settle(1000)
        assertNotEquals(before, dots.map { it.x to it.y })

        Host.controller.pause().stop().destroy()
        val stopped = dots.map { it.x to it.y }
        Host.settle(1000)
        assertEquals(stopped, dots.map { it.x to it.y })
    }

    @Test
    fun laterStartLoadsTheSavedListAndSeedsNothing() {
        val first = Host.start()
        val saved = ElementSharedPreferences(first).getElementList()
        // Water is dropped and Steam added between starts; the second start must show exactly this
        // list, with no reseeding and the counter still 0.
        saved.add(Element("Steam", "💨"))
        saved.removeAt(0)
        ElementSharedPreferences(first).saveElementList(saved)

        val second = Host.start()

        assertEquals(listOf("🔥 Fire", "🌬️ Wind", "🌍 Earth", "💨 Steam"), Host.bottomChips(second).map { it.text.toString() })
        assertEquals("0", second.findViewById<TextView>(R.id.elementCount).text.toString())
    }

    @Test
    fun searchFiltersTheBottomChipsWhateverTheCase() {
        val activity = Host.start()
        val searchView = activity.findViewById<SearchView>(R.id.searchView)

        // A capital query still matches Water's lower-case letters; chips that don't match are
        // GONE, so they take no space.
        searchView.setQuery("AT", false)
        assertEquals(View.VISIBLE, Host.bottomChip(activity, "Water").visibility)
        assertEquals(View.GONE, Host.bottomChip(activity, "Fire").visibility)

        // An empty query shows all four again.
        searchView.setQuery("", false)
        assertEquals(List(4) { View.VISIBLE }, Host.bottomChips(activity).map { it.visibility })
    }

    @Test
    fun volumeButtonMutesAcrossStarts() {
        var sounds = 0
        // Each MediaPlayer created counts as one sound, and pressing a bottom chip creates one
        // unless muted.
        ShadowMediaPlayer.setCreateListener { _, _ -> sounds++ }
        val activity = Host.start()
        val button = activity.findViewById<ImageButton>(R.id.button_volume)
        assertEquals(R.drawable.ic_volume_up, shadowOf(button.drawable).createdFromResId)
        Host.touch(Host.bottomChip(activity, "Water"), MotionEvent.ACTION_DOWN)
        assertEquals(1, sounds)

        button.performClick()
        assertEquals(R.drawable.ic_volume_off, shadowOf(button.drawable).createdFromResId)

        // Muting outlives the activity: a new start shows the off icon and a press adds no sound.
        val restarted = Host.start()
        val restartedButton = restarted.findViewById<ImageButton>(R.id.button_volume)
        assertEquals(R.drawable.ic_volume_off, shadowOf(restartedButton.drawable).createdFromResId)
        Host.touch(Host.bottomChip(restarted, "Water"), MotionEvent.ACTION_DOWN)
        assertEquals(1, sounds)

        // Unmuting restores the icon and the next press plays again, bringing the count to 2.
        restartedButton.performClick()
        assertEquals(R.drawable.ic_volume_up, shadowOf(restartedButton.drawable).createdFromResId)
        Host.touch(Host.bottomChip(restarted, "Water"), MotionEvent.ACTION_DOWN)
        assertEquals(2, sounds)
    }

    @Test
    fun logoOpensThePartnerLink() {
        val activity = Host.start()

        // The logo starts a view intent for the partner address.
        activity.findViewById<View>(R.id.joybits_colab).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.adjust.com/YOUR_TRACKER_TOKEN", intent.dataString)
    }
}
