/*
 * Stateless helpers that build Android builder objects or cast an untyped value; each call stands
 * alone, so calls need no particular order.
 */
package androidx.compose.ui.autofill

import android.view.WindowInsetsAnimationControlListener
import android.view.autofill.AutofillId
import android.view.inputmethod.EditorBoundsInfo
import android.view.translation.ViewTranslationRequest

internal object AutofillApi27ApiModelOutline {
    fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder = EditorBoundsInfo.Builder()

    fun newViewTranslationRequestBuilder(autofillId: AutofillId, i: Long): ViewTranslationRequest.Builder = ViewTranslationRequest.Builder(autofillId, i)

    /**
     * A null argument yields null; any other value that is not this listener type throws
     * ClassCastException.
     */
    fun asWindowInsetsAnimationControlListener(obj: Any?): WindowInsetsAnimationControlListener? = obj as WindowInsetsAnimationControlListener?

    fun noOp() {}
}
