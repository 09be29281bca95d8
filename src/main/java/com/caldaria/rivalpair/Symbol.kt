/*
 * A custom View draws one stroked line icon, picked by the kind string, in the given color. Each
 * icon is defined on a 24x24 grid that is scaled to the view's size. All shapes share one Paint,
 * either directly or through the line and box helpers, so any style change made while drawing one
 * icon carries into the next onDraw unless it is reset.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class Symbol(context: Context, private val kind: String, private val color: Int) : View(context) {
    /**
     * The stroke width is in grid units, so it scales with the canvas. In a 48px square view the
     * scale is 2, and each stroke draws about 3.3px wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.65f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The save is paired with the restore after the when block, so the scale applies only to
        // this icon's drawing. The x and y factors are computed separately, so a 48x24 view scales
        // x by 2 and y by 1 and stretches the icon.
        canvas.save()
        // Icons are laid out on a 24x24 grid, scaled to the view's size.
        canvas.scale(width / 24f, height / 24f)
        paint.color = color
        // This resets the style on every draw because the camera and macmini branches switch the
        // shared paint to FILL and never switch it back.
        paint.style = Paint.Style.STROKE
        // Any kind not listed, including an empty string, falls to the else branch, which draws
        // two overlapping rounded boxes joined by a diagonal line.
        when (kind) {
            "clipboard" -> {
                // The outline runs from 8,5 around to 16,5 and is left open across the top. The
                // clip box drawn next covers that gap.
                canvas.drawPath(Path().apply {
                    moveTo(8f, 5f); lineTo(6f, 5f); quadTo(4f, 5f, 4f, 7f); lineTo(4f, 20f); quadTo(4f, 22f, 6f, 22f); lineTo(18f, 22f); quadTo(20f, 22f, 20f, 20f); lineTo(20f, 7f); quadTo(20f, 5f, 18f, 5f); lineTo(16f, 5f)
                }, paint)
                box(canvas, 8f, 2f, 16f, 7f, 1.5f); line(canvas, 8f, 12f, 16f, 12f); line(canvas, 8f, 16f, 14f, 16f)
            }
            "camera" -> {
                box(canvas, 2.5f, 6.5f, 21.5f, 20f, 3f)
                canvas.drawPath(Path().apply { moveTo(7f, 6.5f); lineTo(8.5f, 3.5f); lineTo(15f, 3.5f); lineTo(17f, 6.5f) }, paint)
                canvas.drawCircle(12f, 13f, 4.2f, paint)
                // FILL is set only for the final small dot. It stays set until the next onDraw
                // resets it.
                paint.style = Paint.Style.FILL; canvas.drawCircle(18.7f, 9.5f, 0.8f, paint)
            }
            "folder" -> {
                canvas.drawPath(Path().apply { moveTo(2.5f, 7f); lineTo(2.5f, 5.5f); quadTo(2.5f, 3.5f, 4.5f, 3.5f); lineTo(9f, 3.5f); lineTo(11.5f, 6.5f); lineTo(19.5f, 6.5f); quadTo(21.5f, 6.5f, 21.5f, 8.5f); lineTo(21.5f, 18.5f); quadTo(21.5f, 20.5f, 19.5f, 20.5f); lineTo(4.5f, 20.5f); quadTo(2.5f, 20.5f, 2.5f, 18.5f); close() }, paint)
                line(canvas, 3f, 9f, 21f, 9f)
            }
            "remote" -> { box(canvas, 3f, 2.5f, 21f, 21.5f, 4f); line(canvas, 7f, 17.5f, 17f, 17.5f) }
            "messages" -> {
                canvas.drawPath(Path().apply { moveTo(7f, 18f); lineTo(3f, 21f); lineTo(3f, 6f); quadTo(3f, 3f, 6f, 3f); lineTo(18f, 3f); quadTo(21f, 3f, 21f, 6f); lineTo(21f, 15f); quadTo(21f, 18f, 18f, 18f); close() }, paint)
                line(canvas, 7f, 8f, 17f, 8f); line(canvas, 7f, 12f, 14f, 12f)
            }
            "battery" -> { box(canvas, 2f, 6f, 20f, 18f); line(canvas, 22f, 10f, 22f, 14f); line(canvas, 6f, 10f, 6f, 14f); line(canvas, 10f, 10f, 10f, 14f); line(canvas, 14f, 10f, 14f, 14f) }
            "usb" -> {
                line(canvas, 12f, 3f, 12f, 21f); line(canvas, 9f, 6f, 12f, 3f); line(canvas, 15f, 6f, 12f, 3f)
                line(canvas, 12f, 15f, 6f, 10f); line(canvas, 6f, 10f, 6f, 7f)
                line(canvas, 12f, 12f, 18f, 8f); line(canvas, 18f, 8f, 18f, 5f)
                canvas.drawCircle(12f, 21f, 1f, paint)
            }
            "bell" -> { canvas.drawPath(Path().apply { moveTo(4.5f, 17.5f); quadTo(7f, 15f, 7f, 11f); lineTo(7f, 9f); cubicTo(7f, 2.5f, 17f, 2.5f, 17f, 9f); lineTo(17f, 11f); quadTo(17f, 15f, 19.5f, 17.5f); close() }, paint); canvas.drawArc(RectF(9.5f, 18f, 14.5f, 22f), 10f, 160f, false, paint) }
            "gear" -> {
                canvas.drawCircle(12f, 12f, 7f, paint); canvas.drawCircle(12f, 12f, 2.7f, paint)
                // Eight spokes are placed every 45 degrees. Each runs outward from the outer
                // circle at radius 7 to radius 9.5. For i = 2, the angle is PI/2, so the spoke
                // goes from 12,19 to 12,21.5.
                for (i in 0 until 8) { val angle = i * Math.PI / 4; line(canvas, 12f + kotlin.math.cos(angle).toFloat() * 7f, 12f + kotlin.math.sin(angle).toFloat() * 7f, 12f + kotlin.math.cos(angle).toFloat() * 9.5f, 12f + kotlin.math.sin(angle).toFloat() * 9.5f) }
            }
            "grid" -> { box(canvas, 3f, 3f, 10f, 10f, 2f); box(canvas, 14f, 3f, 21f, 10f, 2f); box(canvas, 3f, 14f, 10f, 21f, 2f); box(canvas, 14f, 14f, 21f, 21f, 2f) }
            "home" -> canvas.drawPath(Path().apply { moveTo(2.5f, 10.5f); lineTo(12f, 2.5f); lineTo(21.5f, 10.5f); moveTo(5f, 9f); lineTo(5f, 21f); lineTo(10f, 21f); lineTo(10f, 14f); lineTo(14f, 14f); lineTo(14f, 21f); lineTo(19f, 21f); lineTo(19f, 9f) }, paint)
            "sync" -> { canvas.drawArc(RectF(4f, 4f, 20f, 20f), 205f, 145f, false, paint); canvas.drawArc(RectF(4f, 4f, 20f, 20f), 25f, 145f, false, paint); line(canvas, 20f, 5f, 20f, 10f); line(canvas, 20f, 10f, 15f, 10f); line(canvas, 4f, 19f, 4f, 14f); line(canvas, 4f, 14f, 9f, 14f) }
            "photo" -> { box(canvas, 2.5f, 3.5f, 21.5f, 20.5f, 2.5f); canvas.drawCircle(8f, 8.5f, 1.5f, paint); canvas.drawPath(Path().apply { moveTo(3.5f, 17f); lineTo(8.5f, 12f); lineTo(12f, 15.5f); lineTo(15f, 12.5f); lineTo(21f, 18.5f) }, paint) }
            "chevron" -> { line(canvas, 9f, 5f, 16f, 12f); line(canvas, 16f, 12f, 9f, 19f) }
            "macmini" -> { box(canvas, 2f, 5f, 22f, 18f, 4f); line(canvas, 3f, 14f, 21f, 14f); paint.style = Paint.Style.FILL; canvas.drawCircle(18.5f, 16f, 0.6f, paint); canvas.drawCircle(6f, 16f, 0.7f, paint); canvas.drawCircle(9f, 16f, 0.7f, paint) }
            "monitor" -> { box(canvas, 2.5f, 3.5f, 21.5f, 17.5f, 2f); line(canvas, 12f, 18f, 12f, 21f); line(canvas, 7f, 21f, 17f, 21f) }
            else -> { box(canvas, 3f, 8f, 14f, 20f, 4f); box(canvas, 10f, 3f, 21f, 15f, 4f); line(canvas, 9f, 15f, 15f, 9f) }
        }
        // The restore matches the save at the top of onDraw.
        canvas.restore()
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) = canvas.drawLine(x1, y1, x2, y2, paint)
    /**
     * Callers that omit the radius get 2.5, as the battery body does.
     */
    private fun box(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float = 2.5f) = canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
}
