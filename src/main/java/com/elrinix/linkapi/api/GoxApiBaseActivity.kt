/*
 * Template for screens: subclasses supply the content view, a native ad slot and two setup hooks,
 * and the base wires in the user view model, the native ad load and tap tracking.
 */
package com.elrinix.linkapi.api

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.elrinix.linkapi.api.viewmodel.GoxApiUserViewModel
import com.elrinix.linkapi.common.GoxApiClickHandle
import com.elrinix.linkapi.common.utils.GoxApiClickTracker

/**
 * Base of every screen: onCreate sets bindUiView() as content, runs startUiView(), requests the
 * user info unless the screen turned it off there, runs startUiEvent() and fills the native ad
 * slot that bindNativeContainerView() gives.
 */
abstract class GoxApiBaseActivity : AppCompatActivity() {

    /**
     * Created lazily on first access and kept across configuration changes by the activity's
     * ViewModelStore.
     */
    val viewModelUser by viewModels<GoxApiUserViewModel>()

    /** Orientation of this screen's native ad: true for the horizontal layout. */
    var bNativeH: Boolean = true

    /**
     * Read once in onCreate, right after startUiView, so a screen must call setBReqUserInfo(false)
     * from startUiView or earlier for it to take effect.
     */
    private var bReqUserInfo = true

    abstract fun bindUiView(): View?
    abstract fun startUiView()
    abstract fun startUiEvent()
    abstract fun bindNativeContainerView(): FrameLayout?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(bindUiView())
        startUiView()
        if (bReqUserInfo) viewModelUser.requestUserInfo()
        startUiEvent()
        // bNativeH is read after startUiView, so a screen can choose the ad orientation there.
        refreshNativeSource(bNativeH)
    }

    fun setBReqUserInfo(bReq: Boolean) {
        bReqUserInfo = bReq
    }

    /** Loads a native ad into this screen's slot, or shows the one already loaded. */
    fun refreshNativeSource(bHorizontal: Boolean) {
        // Screens with no ad slot return null and get no ad.
        val container = bindNativeContainerView() ?: return
        GoxApiSdk.getInstance().loadNativeAndShow(this, container, bHorizontal, null)
    }

    /** Every finished tap passes through here, so the click-threshold interstitial counts it. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the up event counts, so one tap with its down and move events is tracked once.
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            // runCatching keeps a tracking failure from stopping the event on its way to the
            // views.
            runCatching { GoxApiClickHandle.trackInterfaceClick(GoxApiClickTracker.resolveTargetView(this, ev)) }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showToast(@StringRes resId: Int) {
        showToast(getString(resId))
    }
}
