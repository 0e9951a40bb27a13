/*
 * Shows the About screen: the overrides inflate the binding, set the title and back icon, and fill
 * the version label with "V" plus the app's version name; there is no native container and no
 * event handling.
 */
package com.elrinix.proxy.app.ui

import android.view.View
import android.widget.FrameLayout

import com.elrinix.linkapi.api.utils.GoxApiAppUtils
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityAboutBinding

class AboutActivity : PageBar() {

    private lateinit var binding: ActivityAboutBinding

    override fun bindUiView(): View {
        binding = ActivityAboutBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun startUiView() {
        setPageTitle(R.string.about)
        bindBackRes(R.drawable.ic_arrow_back)
        binding.tvVersion.text = "V" + GoxApiAppUtils.getVersionName(this)
    }

    override fun bindNativeContainerView(): FrameLayout? {
        return null
    }

    override fun startUiEvent() {

    }
}
