/*
 * Stateless factory and cast helpers over Android graphics, text and view classes: each method
 * hands its arguments unchanged to one platform constructor or performs one nullable cast, with no
 * shared state and no required call order.
 */
package androidx.compose.ui.graphics

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ComposeShader
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.text.GraphemeClusterSegmentFinder
import android.text.SegmentFinder
import android.text.TextPaint
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureTarget
import android.view.View
import android.view.translation.ViewTranslationCallback

internal object CanvasZApiModelOutline {
    fun newGraphemeClusterSegmentFinder(charSequence: CharSequence, textPaint: TextPaint): GraphemeClusterSegmentFinder = GraphemeClusterSegmentFinder(charSequence, textPaint)

    /**
     * Null passes through as null; a non-null object of another type throws ClassCastException.
     */
    fun asSegmentFinder(obj: Any?): SegmentFinder? = obj as SegmentFinder?

    fun newScrollCaptureTarget(view: View, rect: Rect, point: Point, scrollCaptureCallback: ScrollCaptureCallback): ScrollCaptureTarget = ScrollCaptureTarget(view, rect, point, scrollCaptureCallback)

    fun asScrollCaptureCallback(obj: Any?): ScrollCaptureCallback? = obj as ScrollCaptureCallback?

    fun asViewTranslationCallback(obj: Any?): ViewTranslationCallback? = obj as ViewTranslationCallback?

    fun newBlendModeColorFilter(i: Int, blendMode: BlendMode): BlendModeColorFilter = BlendModeColorFilter(i, blendMode)

    /**
     * The arguments keep their order, so swapping shader and shader2 changes the composed result
     * for most blend modes.
     */
    fun newComposeShader(shader: Shader, shader2: Shader, blendMode: BlendMode): ComposeShader = ComposeShader(shader, shader2, blendMode)

    /**
     * These bodies are empty, so calling them does nothing and returns Unit.
     */
    fun noOp() {}

    fun noOp2() {}

    fun noOp3() {}
}
