/*
 * Draws a tinted, round-capped stroke glyph in a fixed 22dp square, either an X or a left-pointing
 * chevron.
 */
package com.jalvoria.chatsdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup

internal class GlyphView(context: Context, tint: Int, private val cross: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = tint
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // The stroke is 2dp converted to pixels, e.g. 4px at density 2.
        strokeWidth = 2f * context.resources.displayMetrics.density
    }
    private val path = Path()

    init {
        // At density 2 this gives a 44px square through the layout params, which a parent may
        // still override.
        val size = (22 * context.resources.displayMetrics.density).toInt()
        layoutParams = ViewGroup.LayoutParams(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The path is reused across draws, so it is cleared first; points are fractions of the
        // current size, e.g. the chevron tip sits at (0.36w, 0.5h).
        path.reset()
        if (cross) {
            path.moveTo(w * 0.3f, h * 0.3f); path.lineTo(w * 0.7f, h * 0.7f)
            path.moveTo(w * 0.7f, h * 0.3f); path.lineTo(w * 0.3f, h * 0.7f)
        } else {
            path.moveTo(w * 0.62f, h * 0.24f); path.lineTo(w * 0.36f, h * 0.5f); path.lineTo(w * 0.62f, h * 0.76f)
        }
        canvas.drawPath(path, paint)
    }
}
