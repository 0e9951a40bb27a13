/*
 * Uses the platform's small rating bar style as its default style attribute, and
 * setIsIndicator(true) in init is what makes it display-only.
 */
package com.elrinix.linkapi.ads.yandex

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar

/**
 * Star rating of a native ad, inflated from the native ad layouts and handed to the ad binder. It
 * only shows the ad's rating, so it takes no touch input.
 */
class GoxApiRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatRatingBar(context, attrs, android.R.attr.ratingBarStyleSmall) {
    init {
        setIsIndicator(true)
    }
}
