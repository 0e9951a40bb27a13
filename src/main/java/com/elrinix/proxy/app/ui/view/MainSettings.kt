/*
 * A vertical settings container that inflates its layout into itself during construction and has
 * no event handling yet.
 */
package com.elrinix.proxy.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.appcompat.widget.LinearLayoutCompat

import com.elrinix.proxy.app.databinding.LayoutSettingsBinding

class MainSettings @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val binding by lazy {
        LayoutSettingsBinding.inflate(LayoutInflater.from(context), this, true)
    }

    private fun initView() {
        // Reading the lazy binding forces inflation into this view.
        binding
    }

    private fun initEvent() {

    }

    init {
        // Set before inflation so the inflated children stack vertically.
        orientation = LinearLayoutCompat.VERTICAL
        initView()
        initEvent()
    }
}
