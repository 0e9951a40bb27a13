/*
 * Draws a caption for the current one of four connecting stages, with a row of four short line
 * segments beneath it. The segment at the current index is highlighted. While the view is
 * attached, a self-reposting runnable advances the stage every stageDurationMs and wraps back to
 * the first stage. A pulse animator fades the active segment and the caption. Attaching starts
 * both loops and detaching stops them. currentStage survives a detach, so the cycle resumes where
 * it stopped.
 */
package com.elrinix.proxy.app.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.elrinix.proxy.app.R

class ConnectingStageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The setter clamps the stage to 0 through 3 and redraws. For example, 7 becomes 3 and -1
     * becomes 0.
     */
    var currentStage: Int = 0
        set(value) {
            field = value.coerceIn(0, stageTexts.lastIndex)
            invalidate()
        }

    /**
     * This is read each time the runnable reposts itself, so a new value takes effect only after
     * the tick already pending.
     */
    var stageDurationMs: Long = 1_200L

    private val stageTexts = intArrayOf(
        R.string.connecting_txt_1,
        R.string.connecting_txt_2,
        R.string.connecting_txt_3,
        R.string.connecting_txt_4
    )

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorGray)
        textAlign = Paint.Align.CENTER
        // scaledDensity makes the 14 size follow the user's font scale, unlike the segment widths,
        // which use plain density.
        textSize = resources.displayMetrics.scaledDensity * 14f
    }

    private val activeSegmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = resources.displayMetrics.density * 4f
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }

    private val inactiveSegmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = resources.displayMetrics.density * 4f
        color = 0x3326A8FF
    }

    /**
     * The value bounces between 0.45 and 1 every 850 ms, forever. The segment alpha goes from 114
     * to 255. The caption alpha is 0.55 + 0.45 × value, about 191 to 255, so the text dims less
     * than the segment.
     */
    private val pulseAnimator = ValueAnimator.ofFloat(0.45f, 1f).apply {
        duration = 850L
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = LinearInterpolator()
        addUpdateListener { animator ->
            val alpha = animator.animatedValue as Float
            activeSegmentPaint.alpha = (alpha * 255).toInt()
            textPaint.alpha = ((0.55f + alpha * 0.45f) * 255).toInt()
            invalidate()
        }
    }

    private val switchRunnable = object : Runnable {
        override fun run() {
            // The modulo wraps the last stage back to 0, so 3 becomes 0.
            currentStage = (currentStage + 1) % stageTexts.size
            invalidate()
            // The runnable reposts itself, so the loop runs until removeCallbacks is called on
            // detach.
            postDelayed(this, stageDurationMs)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Defaults to 220 by 64 dp. resolveSize lets an exact or at-most spec from the parent
        // override these.
        val defaultWidth = (220f * resources.displayMetrics.density).toInt()
        val defaultHeight = (64f * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            resolveSize(defaultWidth, widthMeasureSpec),
            resolveSize(defaultHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width / 2f
        // The caption baseline sits one text size below the top padding.
        val textY = paddingTop + textPaint.textSize
        canvas.drawText(context.getString(stageTexts[currentStage]), centerX, textY, textPaint)

        val segmentCount = stageTexts.size
        val segmentGap = resources.displayMetrics.density * 10f
        // Segments take up about 1/1.8 of the width left after the gaps, with a 10 dp minimum. For
        // example, at density 1, width 220 and no padding: (220 − 30) / 7.2 ≈ 26.4 per segment,
        // total ≈ 135.6, startX ≈ 42.2, so the row is centered.
        val actualSegmentWidth = maxOf(
            resources.displayMetrics.density * 10f,
            (width - paddingStart - paddingEnd - segmentGap * (segmentCount - 1)) / (segmentCount * 1.8f)
        )
        val totalWidth = segmentCount * actualSegmentWidth + segmentGap * (segmentCount - 1)
        val startX = centerX - totalWidth / 2f
        // The line sits 22 dp below the caption baseline, but is pulled up so it never goes past
        // the bottom padding.
        val lineY = minOf(
            height - paddingBottom.toFloat(),
            textY + resources.displayMetrics.density * 22f
        )

        repeat(segmentCount) { index ->
            val left = startX + index * (actualSegmentWidth + segmentGap)
            val right = left + actualSegmentWidth
            canvas.drawLine(
                left,
                lineY,
                right,
                lineY,
                if (index == currentStage) activeSegmentPaint else inactiveSegmentPaint
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing any pending run first keeps a single loop, even if the view is attached again.
        removeCallbacks(switchRunnable)
        // The isStarted check stops a running pulse from restarting at 0.45 on a repeated attach.
        if (!pulseAnimator.isStarted) {
            pulseAnimator.start()
        }
        postDelayed(switchRunnable, stageDurationMs)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(switchRunnable)
        // Cancelling stops the alpha updates. The paints keep whatever alpha they last had until
        // the next attach restarts the pulse.
        pulseAnimator.cancel()
        super.onDetachedFromWindow()
    }
}
