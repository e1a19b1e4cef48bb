/*
 * Draws an animated progress bar of slanted stripes in two alternating colours, covering the
 * view's width up to the progress percentage and leaving the rest white. A background thread wakes
 * every 40 ms and posts work to the main looper. That work eases the shown progress towards the
 * target and calls invalidate. Each draw then shifts the stripes by step pixels, so they appear to
 * scroll. The view's size comes from onSizeChanged into rect, which every drawing step reads.
 */
package org.galrerio.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.util.Locale

class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val TAG = "ProgressView"
    private var currentX: Int = 0
    var barWidth = 20
    var progress: Float = 0f
        set(p) {
            field = if (p > 100f) 100f else p
        }
    /**
     * Only the animation thread's posted runnable moves this value towards progress, so the bar
     * glides rather than jumps.
     */
    private var viewProgress = 0f
    val step = 2
    var colorOne = "#3498DB"
    var colorTwo = "#5DADE2"
    private val ui: Handler
    private val rect: RectF
    private val anim: Thread

    init {
        // Every 40 ms moves the shown progress a twentieth of the way towards the target and redraws,
        // until the view leaves its window
        anim = Thread(object : Runnable {
            override fun run() {
                while (true) {
                    try {
                        Thread.sleep(40)
                    } catch (e: InterruptedException) {
                        return
                    }
                    ui.post(object : Runnable {
                        override fun run() {
                            if (viewProgress != progress) {
                                // Going from 0 towards a target of 50, the first tick adds 2.5 and
                                // the next adds 2.375. Each step is a twentieth of the remaining
                                // gap.
                                val adif : Float = (progress - viewProgress)/20
                                viewProgress += adif
                            }
                            invalidate()
                        }
                    })
                }
            }
        })
        anim.start()
        ui= Handler(Looper.getMainLooper())
        rect = RectF(0f, 0f, 0f, 0f)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The interrupt ends the sleep with InterruptedException, and run returns, stopping the
        // loop.
        anim.interrupt()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        super.onSizeChanged(w, h, oldw, oldh)
        // Drawing reads right as the width and bottom as the height.
        rect.set(0F, 0F, w.toFloat(), h.toFloat())
        Log.e(TAG, String.format(Locale.US, "w %.2f, h %.2f", w.toFloat(), h.toFloat()))
    }

    override fun onDraw(canvas: Canvas) {
        val backgroundPaint = Paint()
        backgroundPaint.color = Color.WHITE
        canvas.drawRect(rect, backgroundPaint)
            // With barWidth 20 and step 2, currentX runs 2, 4, … 40, then 0. An offset of 40 is
            // one two-colour pair, so resetting to 0 looks seamless.
            if (currentX < 2 * barWidth) {
                currentX += step
            } else {
                currentX = 0
            }
            drawThumbs(canvas)

    }

    private fun drawThumbs(canvas: Canvas) {
        val paint: Paint = Paint()
        paint.color = Color.BLACK
        paint.strokeWidth = 1F
        paint.color = Color.GREEN
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.isAntiAlias = true
        // Stripes start three bars and the view height left of the view so the offset and the
        // slant still leave the left edge covered, top included.
        var startAt = currentX - 3 * barWidth - rect.bottom.toInt()
        // With a width of 400 and viewProgress 50, the stripes reach x = 200.
        val maxX = (rect.right/100f)*viewProgress
        // With a height of 40, barWidth 20 and maxX 200, this draws (240 / 20) + 4 = 16 stripes,
        // enough to span the slant.
        val cnt = ((maxX + rect.bottom)/barWidth).toInt() + 4
        for (i in 0 until cnt) {
            if (i%2==0) paint.color = Color.parseColor(colorOne) else paint.color = Color.parseColor(colorTwo)
            drawThumbAtX(canvas, startAt, paint)
            startAt += barWidth
        }
        paint.color = Color.WHITE
        // This paints white over any stripe past maxX, leaving only the progress part coloured.
        canvas.drawRect(Rect(maxX.toInt(), 0, rect.right.toInt(), rect.bottom.toInt()),paint)
    }

    /**
     * The parallelogram's top edge is shifted right by the view height, giving a 45-degree slant.
     */
    private fun drawThumbAtX(canvas: Canvas, x: Int, paint: Paint) {
        val yBottom = rect.bottom.toInt()
        val leftTopX = x + yBottom
        val a = Point(leftTopX, 0)
        val b = Point(leftTopX + barWidth, 0)
        val c = Point(x, yBottom)
        val d = Point(x + barWidth, yBottom)
        val thumb = Path()
        thumb.fillType = Path.FillType.EVEN_ODD
        thumb.setLastPoint(a.x.toFloat(), a.y.toFloat())
        thumb.lineTo(c.x.toFloat(), c.y.toFloat())
        thumb.lineTo(d.x.toFloat(), d.y.toFloat())
        thumb.lineTo(b.x.toFloat(), b.y.toFloat())
        thumb.close()
        canvas.drawPath(thumb, paint)

    }
}
