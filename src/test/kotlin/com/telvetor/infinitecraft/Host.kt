/*
 * The platform's part around MainActivity under Robolectric: it starts the activity, runs the main
 * looper, plays sounds, and delivers the touches and the drag events that Android sends after
 * startDragAndDrop, with the local state that the app handed to it.
 */
package com.telvetor.infinitecraft

import android.content.ClipData
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telvetor.infinitecraft.models.ChipViewHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

object Host {
    /** The controller of the activity that start built last, to destroy it. */
    lateinit var controller: ActivityController<MainActivity>

    fun start(): MainActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Frames come only as the clock moves on, so the endless dot animation can't run it ahead.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(100)
        return controller.get()
    }

    /** Runs the main looper for the given time, a frame at a time, so that animations play through. */
    fun settle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        repeat((millis / 16).toInt()) { looper.idleFor(Duration.ofMillis(16)) }
    }

    /** Runs the main looper until the combine request's answer has been handled and shown. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            settle(16)
            Thread.sleep(5)
        }
        settle(1000)
    }

    fun bottomChips(activity: MainActivity): List<Chip> {
        val group = activity.findViewById<ChipGroup>(R.id.chipGroup)
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }
    }

    fun bottomChip(activity: MainActivity, name: String): Chip {
        return bottomChips(activity).first { it.text.endsWith(name) }
    }

    fun box(activity: MainActivity): RelativeLayout = activity.findViewById(R.id.box)

    fun boxChips(activity: MainActivity): List<ChipViewHolder> {
        val box = box(activity)
        return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ChipViewHolder>()
    }

    fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Presses a bottom chip and answers with the chip that its drag carries. */
    fun pressBottomChip(activity: MainActivity, name: String): ChipViewHolder {
        val chip = bottomChip(activity, name)
        touch(chip, MotionEvent.ACTION_DOWN)
        val root = ReflectionHelpers.callInstanceMethod<Any>(chip, "getViewRootImpl")
        return ReflectionHelpers.getField(root, "mLocalDragState")
    }

    fun drag(activity: MainActivity, action: Int, carried: ChipViewHolder, name: String, x: Float = 0f, y: Float = 0f, result: Boolean = false) {
        box(activity).dispatchDragEvent(
            DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(carried)
                .setClipData(ClipData.newPlainText(name, name)).setResult(result).build()
        )
    }

    /** Drags a bottom chip into the box and releases it at (x, y) of the box. */
    fun dropBottomChip(activity: MainActivity, name: String, x: Float, y: Float): ChipViewHolder {
        val carried = pressBottomChip(activity, name)
        drag(activity, DragEvent.ACTION_DRAG_STARTED, carried, name)
        drag(activity, DragEvent.ACTION_DRAG_LOCATION, carried, name, x, y)
        drag(activity, DragEvent.ACTION_DROP, carried, name, x, y)
        drag(activity, DragEvent.ACTION_DRAG_ENDED, carried, name, x, y, true)
        settle()
        return carried
    }
}
