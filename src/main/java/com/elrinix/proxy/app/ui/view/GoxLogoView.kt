/*
 * Draws the app title string as one line of bold-italic sans-serif text, centred in the view and
 * filled with a vertical two-colour gradient. Measuring sizes the view to the text's advance width
 * and the font's line height, each plus padding on both sides. The gradient shader is built once
 * in init, spanning the text size because no height is known yet. It is rebuilt on each size
 * change to span the view's actual height.
 */
package com.elrinix.proxy.app.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elrinix.proxy.app.R
import kotlin.math.ceil
import kotlin.math.max

class GoxLogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val logoText = context.getString(R.string.app_title)
    private val textBounds = Rect()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        textAlign = Paint.Align.LEFT
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
        isSubpixelText = true
    }

    /**
     * These values are read once from dimension resources and never reassigned in this class.
     */
    private var textSizePx = resources.getDimension(com.elrinix.linkapi.R.dimen.dp_40)
    private var horizontalPaddingPx = resources.getDimension(com.elrinix.linkapi.R.dimen.dp_10)
    private var verticalPaddingPx = resources.getDimension(com.elrinix.linkapi.R.dimen.dp_6)

    init {
        textPaint.textSize = textSizePx
        updateShader(0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        textPaint.textSize = textSizePx

        textPaint.getTextBounds(logoText, 0, logoText.length, textBounds)

        // The width is the text's advance width rounded up, plus the padding on both sides
        // truncated to whole pixels. Example: an advance of 200.4 with 10px padding gives 201 + 20
        // = 221.
        val desiredWidth = ceil(textPaint.measureText(logoText)).toInt() +
                (horizontalPaddingPx * 2f).toInt()

        val metrics = textPaint.fontMetrics
        // The height uses the font's top-to-bottom extent, so it does not change with which glyphs
        // appear in the title.
        val desiredHeight = ceil(metrics.bottom - metrics.top).toInt() +
                (verticalPaddingPx * 2f).toInt()

        // The suggested minimum applies first, and resolveSize then applies the parent's limits.
        val measuredWidth = resolveSize(max(suggestedMinimumWidth, desiredWidth), widthMeasureSpec)
        val measuredHeight = resolveSize(max(suggestedMinimumHeight, desiredHeight), heightMeasureSpec)

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val textWidth = textPaint.measureText(logoText)
        // Centring uses the advance width, matching the width used in onMeasure.
        val x = (width - textWidth) / 2f

        val metrics = textPaint.fontMetrics
        // This centres the ascent-to-descent span vertically, where the ascent is negative.
        // Example: an ascent of -37, a descent of 10 and a height of 60 give a baseline of 30 +
        // 13.5 = 43.5.
        val baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f

        canvas.drawText(logoText, x, baseline, textPaint)
    }

    private fun updateShader(width: Int, height: Int) {
        // Before layout the height is 0, so the text size stands in for the gradient's length.
        val gradientHeight = if (height > 0) height.toFloat() else textSizePx

        textPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            gradientHeight,
            intArrayOf(
                ContextCompat.getColor(context, R.color.colorBlue),
                ContextCompat.getColor(context, R.color.colorAccent)
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }
}
