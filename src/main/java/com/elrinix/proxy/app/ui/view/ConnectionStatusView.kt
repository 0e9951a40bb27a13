/*
 * Draws a square badge shaped as a rounded hexagon. Its fill, strokes, glow and centre icons
 * change with a three-value state, and only while connecting a highlighted segment runs around a
 * slightly larger hexagon track. Setting the state starts or cancels a looping animator and
 * requests a redraw. The animator writes a shared offset from 0 to 1, which onDraw turns into a
 * piece of the outer path through PathMeasure. Both paths are rebuilt in onSizeChanged, and onDraw
 * draws nothing until they exist. The paints are reused and reconfigured on every draw.
 */
package com.elrinix.proxy.app.ui.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.elrinix.proxy.app.R
import kotlin.math.cos
import kotlin.math.sin

class ConnectionStatusView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : View(context, attrs, defStyleAttr) {
        enum class State {
            DISCONNECTED,
            CONNECTING,
            CONNECTED
        }

        /**
         * The setter returns early when the value is unchanged, so the animator is not restarted.
         * Otherwise it syncs the animator before requesting a redraw. The init block also assigns
         * through this setter, which works only because progressAnimator is declared above that
         * block.
         */
        var state: State = State.DISCONNECTED
            set(value) {
                if (field == value) return
                field = value
                updateAnimation()
                invalidate()
            }

        /**
         * Used only to turn the 280dp default size into pixels.
         */
        private val density = resources.displayMetrics.density

        /**
         * hexagonPath is the badge outline and progressPath the larger track around it.
         * progressSegmentPath is refilled on every frame while connecting.
         */
        private val hexagonPath = Path()
        private val progressPath = Path()
        private val progressSegmentPath = Path()
        private val pathMeasure = PathMeasure()

        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        private val outerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        private val innerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        private val progressTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        private val iconGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        /**
         * mutate() keeps the tint set later from changing other users of the same drawable
         * resource. A missing resource makes requireNotNull throw while the view is being built.
         */
        private val connectDrawable: Drawable =
            requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_connect_logo)) {
                "ic_connect_logo drawable is required"
            }.mutate()

        private val lockDrawable: Drawable =
            requireNotNull(ContextCompat.getDrawable(context, R.drawable.ic_lock_24)) {
                "ic_lock_24 drawable is required"
            }.mutate()

        /**
         * This is the fraction of the track length where the highlighted segment begins, kept
         * between 0 and 1.
         */
        private var progressOffset = 0f
        /**
         * The animator makes one full lap every 2200 ms at constant speed and repeats without end.
         * Each frame stores the value and invalidates the view.
         */
        private val progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                progressOffset = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                // Clears the segment when the offset wraps from 1 back to 0.
                override fun onAnimationRepeat(animation: Animator) {
                    progressSegmentPath.reset()
                }

                override fun onAnimationEnd(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
            })
        }

        init {
            // Software rendering is forced because BlurMaskFilter, used for the shadow and the
            // icon glow, has no effect under hardware acceleration.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            // The attribute value is used as an enum ordinal, and the default 0 gives
            // DISCONNECTED. Any value of 3 or more throws ArrayIndexOutOfBoundsException. The
            // typed array is recycled only after it has been read.
            context.obtainStyledAttributes(attrs, R.styleable.ConnectionStatusView, 0, 0).apply {
                val stateIndex = getInt(R.styleable.ConnectionStatusView_csv_state, 0)
                state = State.values()[stateIndex]
                recycle()
            }
            // This call is needed because the setter skips updateAnimation when the attribute
            // matches the default state.
            updateAnimation()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The view wants 280dp and resolveSize applies the parent's limits. The smaller side
            // then wins, so the view is always square. Example: at density 2 it wants 560px, and
            // inside an AT_MOST 400x800 parent it resolves to 400x560 and then 400x400.
            val size = (280f * density).toInt()
            val width = resolveSize(size, widthMeasureSpec)
            val height = resolveSize(size, heightMeasureSpec)
            val side = minOf(width, height)
            setMeasuredDimension(side, side)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            rebuildPaths(w.toFloat(), h.toFloat())
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The path is empty until the first onSizeChanged, so nothing is drawn before layout.
            if (hexagonPath.isEmpty) return

            // Stroke widths scale with the side. Example: a side of 560 gives an outer width of
            // 15.68, an inner width of 6.72 and a progress width of 14.56 px.
            val side = minOf(width, height).toFloat()
            val outerWidth = side * 0.028f
            val innerWidth = side * 0.012f
            val progressWidth = side * 0.026f

            // The shadow is a blurred stroke 1.6 times wider than the outer stroke, with a blur
            // radius of 3% of the side. A new mask filter is created on each draw.
            shadowPaint.strokeWidth = outerWidth * 1.6f
            shadowPaint.color = when (state) {
                State.CONNECTED -> Color.parseColor("#6623E6B8")
                State.CONNECTING -> Color.parseColor("#4D6EDCFF")
                State.DISCONNECTED -> Color.parseColor("#335B7298")
            }
            shadowPaint.maskFilter = BlurMaskFilter(side * 0.03f, BlurMaskFilter.Blur.NORMAL)
            outerStrokePaint.strokeWidth = outerWidth
            innerStrokePaint.strokeWidth = innerWidth
            progressTrackPaint.strokeWidth = progressWidth
            progressPaint.strokeWidth = progressWidth

            fillPaint.shader = fillShader(side)
            outerStrokePaint.color = when (state) {
                State.CONNECTED -> Color.parseColor("#F8FDFF")
                State.CONNECTING -> Color.parseColor("#F3FAFF")
                State.DISCONNECTED -> Color.parseColor("#E6EEF9")
            }
            innerStrokePaint.color = when (state) {
                State.CONNECTED -> Color.parseColor("#8DFFFFFF")
                State.CONNECTING -> Color.parseColor("#7DC8EDFF")
                State.DISCONNECTED -> Color.parseColor("#AFC2DE")
            }
            progressTrackPaint.color = when (state) {
                State.CONNECTED -> Color.parseColor("#40FFFFFF")
                State.CONNECTING -> Color.parseColor("#30A4C8F5")
                State.DISCONNECTED -> Color.parseColor("#339BB1D1")
            }
            progressPaint.shader = progressShader(side)

            // Painter's order matters here. The blurred shadow goes underneath, then the fill,
            // then the wide outer stroke, and last the thinner inner stroke on top of it.
            canvas.drawPath(hexagonPath, shadowPaint)
            canvas.drawPath(hexagonPath, fillPaint)
            canvas.drawPath(hexagonPath, outerStrokePaint)
            canvas.drawPath(hexagonPath, innerStrokePaint)

            // The track and the moving segment appear only while connecting, which is also the
            // only state in which the animator runs.
            if (state == State.CONNECTING) {
                canvas.drawPath(progressPath, progressTrackPaint)
                drawProgressSegment()
                canvas.drawPath(progressSegmentPath, progressPaint)
            }

            drawCenterIcons(canvas, side)
        }

        /**
         * The badge radius is 41% of the side, and the track sits a further 3.5% of the side
         * outward. Example: a side of 560 gives a radius of 229.6 and a track radius of 249.2.
         */
        private fun rebuildPaths(w: Float, h: Float) {
            val side = minOf(w, h)
            val cx = w / 2f
            val cy = h / 2f
            val radius = side * 0.41f
            hexagonPath.reset()
            progressPath.reset()
            buildHexagon(hexagonPath, cx, cy, radius)
            buildHexagon(progressPath, cx, cy, radius + side * 0.035f)
        }

        private fun buildHexagon(
            targetPath: Path,
            centerX: Float,
            centerY: Float,
            radius: Float,
        ) {
            // Vertices are spaced 60° apart starting at -30°. Because screen y grows downward, the
            // vertices at 90° and 270° point to the bottom and top. Index 0 is the upper-right
            // vertex.
            val vertices = List(6) { index ->
                val angle = Math.toRadians(index * 60.0 - 30.0)
                val x = centerX + cos(angle).toFloat() * radius
                val y = centerY + sin(angle).toFloat() * radius
                x to y
            }

            // Each corner is rounded with a quadratic curve through the vertex.
            val cornerRadius = radius * 0.14f
            vertices.forEachIndexed { index, current ->
                val previous = vertices[(index - 1 + vertices.size) % vertices.size]
                val next = vertices[(index + 1) % vertices.size]

                // Each vertex is cut back toward its neighbours by cornerRadius/radius, which is
                // 0.14. In a regular hexagon the edge equals the radius, so 14% of each edge is
                // trimmed. The vertex then serves as the control point of the curve between the
                // two cut points.
                val startX = current.first + (previous.first - current.first) * cornerRadius / radius
                val startY = current.second + (previous.second - current.second) * cornerRadius / radius
                val endX = current.first + (next.first - current.first) * cornerRadius / radius
                val endY = current.second + (next.second - current.second) * cornerRadius / radius

                // The path opens with moveTo at the first corner and joins the others with
                // straight edges. close() adds the last edge back to the starting point.
                if (index == 0) targetPath.moveTo(startX, startY) else targetPath.lineTo(startX, startY)
                targetPath.quadTo(current.first, current.second, endX, endY)
            }
            targetPath.close()
        }

        /**
         * The gradient runs diagonally from the top-left to the bottom-right of the side square,
         * with three colour stops per state.
         */
        private fun fillShader(side: Float): Shader = when (state) {
            State.CONNECTED -> LinearGradient(
                0f, 0f, side, side,
                intArrayOf(
                    Color.parseColor("#27E9B9"),
                    Color.parseColor("#18B6E7"),
                    Color.parseColor("#1369FF"),
                ),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP
            )

            State.CONNECTING -> LinearGradient(
                0f, 0f, side, side,
                intArrayOf(
                    Color.parseColor("#D7F8FF"),
                    Color.parseColor("#A5D7FF"),
                    Color.parseColor("#9AB9FF"),
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )

            State.DISCONNECTED -> LinearGradient(
                0f, 0f, side, side,
                intArrayOf(
                    Color.parseColor("#EDF4FF"),
                    Color.parseColor("#D5E4FA"),
                    Color.parseColor("#C6D7F1"),
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        private fun progressShader(side: Float): Shader = LinearGradient(
            0f, 0f, side, side,
            intArrayOf(
                Color.parseColor("#32F0C6"),
                Color.parseColor("#31D9FF"),
                Color.parseColor("#4487FF"),
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )

        private fun drawProgressSegment() {
            progressSegmentPath.reset()
            // forceClosed includes the closing edge in the measured length, so the offset covers
            // the whole loop.
            pathMeasure.setPath(progressPath, true)
            val length = pathMeasure.length
            if (length <= 0f) return

            // The segment spans 24% of the track. When it passes the end it is split in two.
            // Example: a length of 1000 with an offset of 0.9 gives 900 to 1000 plus 0 to 140.
            // Each piece begins with moveTo, so the pieces stay separate subpaths.
            val start = progressOffset * length
            val segment = length * 0.24f
            val end = start + segment
            if (end <= length) {
                pathMeasure.getSegment(start, end, progressSegmentPath, true)
            } else {
                pathMeasure.getSegment(start, length, progressSegmentPath, true)
                pathMeasure.getSegment(0f, end - length, progressSegmentPath, true)
            }
        }

        /**
         * When disconnected, the connect logo is drawn large at the centre and the lock small at
         * 75% of the height. In the other two states they swap: the lock is large at 45% and the
         * logo small at 70% with a glow, which is stronger when connected. The large size is 23%
         * of the side and the small size 12.5%.
         */
        private fun drawCenterIcons(canvas: Canvas, side: Float) {
            val iconSize = side * 0.23f
            val lockSize = side * 0.125f

            when (state) {
                State.DISCONNECTED -> {
                    drawDrawableIcon(
                        canvas = canvas,
                        drawable = connectDrawable,
                        centerX = width / 2f,
                        centerY = height * 0.50f,
                        iconSize = iconSize,
                        tintColor = Color.parseColor("#8BA7CC")
                    )
                    drawDrawableIcon(
                        canvas = canvas,
                        drawable = lockDrawable,
                        centerX = width / 2f,
                        centerY = height * 0.75f,
                        iconSize = lockSize,
                        tintColor = Color.parseColor("#AFC2DE")
                    )
                }

                State.CONNECTING,
                State.CONNECTED -> {
                    drawDrawableIcon(
                        canvas = canvas,
                        drawable = lockDrawable,
                        centerX = width / 2f,
                        centerY = height * 0.45f,
                        iconSize = iconSize,
                        tintColor = Color.WHITE
                    )
                    drawDrawableIcon(
                        canvas = canvas,
                        drawable = connectDrawable,
                        centerX = width / 2f,
                        centerY = height * 0.70f,
                        iconSize = lockSize,
                        tintColor = Color.WHITE,
                        glowColor = if (state == State.CONNECTED) {
                            Color.parseColor("#664EE7FF")
                        } else {
                            Color.parseColor("#335EE8FF")
                        },
                        glowRadius = side * 0.12f
                    )
                }
            }
        }

        private fun drawDrawableIcon(
            canvas: Canvas,
            drawable: Drawable,
            centerX: Float,
            centerY: Float,
            iconSize: Float,
            tintColor: Int,
            glowColor: Int = 0,
            glowRadius: Float = 0f,
        ) {
            // A glow is drawn only when both a colour and a radius are given. The blur radius is
            // 45% of the glow radius. The mask filter is then cleared so the paint does not keep
            // it for the next call.
            if (glowRadius > 0f && glowColor != 0) {
                iconGlowPaint.color = glowColor
                iconGlowPaint.maskFilter = BlurMaskFilter(glowRadius * 0.45f, BlurMaskFilter.Blur.NORMAL)
                canvas.drawCircle(centerX, centerY, glowRadius, iconGlowPaint)
                iconGlowPaint.maskFilter = null
            }

            // The drawable is tinted on every call because the same drawable is drawn with
            // different colours depending on the state.
            val wrapped = DrawableCompat.wrap(drawable).mutate()
            DrawableCompat.setTint(wrapped, tintColor)
            // Half the size is truncated to an integer, so the icon square has an even side that
            // can be up to 2px smaller. Example: a size of 128.8 gives a half of 64 and a 128px
            // icon.
            val half = (iconSize / 2f).toInt()
            wrapped.setBounds(
                (centerX - half).toInt(),
                (centerY - half).toInt(),
                (centerX + half).toInt(),
                (centerY + half).toInt(),
            )
            wrapped.draw(canvas)
        }

        private fun updateAnimation() {
            when (state) {
                State.CONNECTING -> {
                    // A fresh start runs only if the animator is not already started, so repeated
                    // calls never restart a running lap. A paused animator is resumed instead.
                    if (!progressAnimator.isStarted) {
                        progressAnimator.start()
                    } else if (progressAnimator.isPaused) {
                        progressAnimator.resume()
                    }
                }

                else -> {
                    // Outside the connecting state, the offset is reset and the animator is
                    // cancelled so it stops invalidating the view.
                    progressOffset = 0f
                    if (progressAnimator.isStarted) {
                        progressAnimator.cancel()
                    }
                }
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The animator is re-synced on attach because detaching cancels it. A view reattached
            // while connecting therefore starts the animation again.
            updateAnimation()
        }

        override fun onDetachedFromWindow() {
            // Cancelled on detach so the infinite animator does not keep running and invalidating
            // a view that is off screen.
            progressAnimator.cancel()
            super.onDetachedFromWindow()
        }
    }
