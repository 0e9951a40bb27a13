/*
 * Marks classes at runtime with a single string tag value.
 */
package com.elrinix.linkapi.api.analytics

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class GoxApiActivityTag(
    val tag: String
)
