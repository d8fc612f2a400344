/*
 * Draws a still field of grey circles behind other content. Each size change clears the dots,
 * scatters 3 large faint circles and 40 small ones at random, then requests a redraw. onDraw
 * paints every circle with its own opacity.
 */
package com.telvetor.infinitecraft.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class DotView : View {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var dots: MutableList<Dot> = mutableListOf()
    val random = Random

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        populateDots(w, h)
    }

    private fun populateDots(width: Int, height: Int) {
        dots.clear()

        // Big dots
        for (i in 1..3) {
            // Adding 20 to nextInt(width - 40) keeps centres at least 20 px from each edge. Width
            // and height must exceed 40, because nextInt needs a positive bound.
            val x = random.nextInt(width - 40).toFloat() + 20
            val y = random.nextInt(height - 40).toFloat() + 20
            // The radius falls between 900 and 1000 px, far beyond the 20 px margin, so big dots
            // spill past the edges.
            val size = random.nextFloat() * 100 + 900
            val angle = random.nextDouble() * 2 * Math.PI
            val dx = cos(angle).toFloat()
            val dy = sin(angle).toFloat()
            // Opacity is 0.1 to 0.2, which onDraw turns into 25 to 51 out of 255.
            val alpha = 0.1f + random.nextFloat() * 0.1f
            dots.add(Dot(x, y, size, dx, dy, x, y, alpha))
        }

        // Small dots
        for (i in 1..40) {
            val x = random.nextInt(width - 40).toFloat() + 20
            val y = random.nextInt(height - 40).toFloat() + 20
            val size = random.nextFloat() * 4 + 2
            val angle = random.nextDouble() * 2 * Math.PI
            val dx = cos(angle).toFloat()
            val dy = sin(angle).toFloat()
            val alpha = random.nextFloat()
            dots.add(Dot(x, y, size, dx, dy, x, y, alpha))
        }

        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.LTGRAY
        for (dot in dots) {
            // Alpha is set after the color because setting the color also overwrites the paint's
            // alpha.
            paint.alpha = (dot.alpha * 255).toInt()
            canvas.drawCircle(dot.x, dot.y, dot.size, paint)
        }
    }
}
