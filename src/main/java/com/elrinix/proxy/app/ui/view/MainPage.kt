/*
 * A home-screen view that inflates its layout once through a lazy binding and passes user taps to
 * an external OnViewClickCallBack instead of acting on them itself. A square connection circle is
 * sized from the screen width minus side insets. It is then shrunk on every layout change so it
 * fits the height left after the app name and session-time rows. Callers push in the VPN state,
 * the selected node and its delay, connectivity-test progress, remaining time, reward button
 * settings and traffic speed. The connectivityTesting flag is shared so that rebinding a node
 * keeps the delay spinner visible during a test.
 */
package com.elrinix.proxy.app.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.elrinix.linkapi.R
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.analytics.GoxApiClickNode
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.proxy.app.databinding.LayoutHomeBinding
import com.elrinix.proxy.app.ui.LocationActivity
import com.elrinix.proxy.app.viewmodel.NodeDelayStore

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage

class MainPage @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CoordinatorLayout(context, attrs, defStyleAttr) {

    /**
     * Remembered so that bindNodeName and resetNodeName keep showing the spinner while a test
     * runs.
     */
    private var connectivityTesting = false

    private val binding by lazy {
        LayoutHomeBinding.inflate(LayoutInflater.from(context), this, true)
    }

    private fun initView() {
        applyConnectionSize(preferredConnectionSize())
        // Resizing the circle triggers another layout, and applyConnectionSize returns early when
        // the size is unchanged, so these listeners do not loop.
        binding.viewContent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitConnectionStatusView() }
        binding.viewMainBottom.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitConnectionStatusView() }
        binding.viewMainBottom.outlineProvider = ViewOutlineProvider.BACKGROUND
        resetNodeName()
        bindAvailableTime()
        renderState(ConnectionStatusView.State.DISCONNECTED)

        binding.connectionStatusView.setOnClickListener {
            // Only reports the tap as CONNECTING to the callback; the circle itself changes only
            // through refreshConnectState.
            renderState(ConnectionStatusView.State.CONNECTING)
        }
    }

    private fun preferredConnectionSize(): Int {
        // Example: with the inset at 150 px on a 1080 px screen the preferred size is 1080 - 300 =
        // 780.
        val sideInset = resources.getDimensionPixelOffset(R.dimen.dp_50) * 2
        return (GoxBoxConfig.getScreenWidth(context) - sideInset).coerceAtLeast(0)
    }

    private fun fitConnectionStatusView() {
        val contentHeight = binding.viewContent.height
        // Before the first layout the height is 0, and skipping here keeps the circle from
        // collapsing.
        if (contentHeight <= 0) {
            return
        }
        val nonConnectionHeight = binding.tvAppName.height + binding.viewSessionTime.height
        // Example: content 900, name 100 and session 150 give 650, so min(780, 650) sizes the
        // circle at 650.
        val availableSize = (contentHeight - nonConnectionHeight).coerceAtLeast(0)
        applyConnectionSize(minOf(preferredConnectionSize(), availableSize))
    }

    private fun applyConnectionSize(size: Int) {
        if (size <= 0) {
            return
        }
        val params = binding.connectionStatusView.layoutParams
        // Reassigning identical params would request a needless layout pass and fire the change
        // listeners again.
        if (params.width == size && params.height == size) {
            return
        }
        params.width = size
        params.height = size
        binding.connectionStatusView.layoutParams = params
    }

    private fun renderState(state: ConnectionStatusView.State) {
        onViewClickCallBack?.onVpnClick(state)
    }

    private fun initEvent() {
        // An empty listener makes the panel clickable, so taps on it are consumed and do not reach
        // views beneath it.
        binding.viewMainBottom.setOnClickListener { }

        binding.rowSelectServer.setOnClickListener {
            context.startActivity(Intent(context, LocationActivity::class.java))
        }
        binding.viewNode.setOnClickListener {
            context.startActivity(Intent(context, LocationActivity::class.java))
        }
        binding.rowConnectivityTest.setOnClickListener {
            onViewClickCallBack?.onConnectivityTestClick()
        }
        binding.btnAddTime.setOnClickListener {
            if (binding.btnAddTime.isEnabled) {
                onViewClickCallBack?.onAddTimeClick()
            }
        }
    }

    /**
     * Declared below binding and connectivityTesting so that both are initialised first;
     * onViewClickCallBack is declared later and is still null here, so callbacks raised during
     * init reach no listener.
     */
    init {
        initView()
        initEvent()
    }

    interface OnViewClickCallBack {
        fun onVpnClick(state: ConnectionStatusView.State)
        fun onConnectivityTestClick()
        fun onAddTimeClick()
    }

    var onViewClickCallBack: OnViewClickCallBack? = null

    /**
     * The speed row is shown for CONNECTING and CONNECTED and removed entirely when disconnected.
     */
    fun refreshConnectState(state: GoxBoxVpnSdk.ConnectionState) {
        when (state) {
            GoxBoxVpnSdk.ConnectionState.CONNECTING -> {
                binding.connectionStatusView.state = ConnectionStatusView.State.CONNECTING
                binding.viewSpeed.visibility = VISIBLE
            }

            GoxBoxVpnSdk.ConnectionState.CONNECTED -> {
                binding.connectionStatusView.state = ConnectionStatusView.State.CONNECTED
                binding.viewSpeed.visibility = VISIBLE
            }

            GoxBoxVpnSdk.ConnectionState.DISCONNECTED -> {
                binding.connectionStatusView.state = ConnectionStatusView.State.DISCONNECTED
                binding.viewSpeed.visibility = GONE
            }
        }
    }

    fun bindNodeName(node: GoxApiNode) {
        try {
            GoxApiClickNode.bind(binding.viewNode, node)
            binding.tvCurrentNode.text = node.getDisplayName(context)
            // Kept separate so that a failed flag lookup still leaves the name and delay bound.
            runCatching {
                binding.ivNode.setImageResource(GoxApiWorld.getFlagOf(node.parentName))
            }.onFailure { it.printStackTrace() }
            // Uses the cached delay for this node, with the shared testing flag taking priority
            // over it.
            bindNodeDelay(NodeDelayStore.get(node), connectivityTesting)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun resetNodeName() {
        try {
            // Shows the automatic-server label with the app icon and hides the delay unless a test
            // is running.
            binding.tvCurrentNode.text = context.getString(com.elrinix.proxy.app.R.string.server_auto)
            binding.ivNode.setImageResource(com.elrinix.proxy.app.R.mipmap.ic_launcher_round)
            bindNodeDelay(null, connectivityTesting)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun bindConnectivityTesting(testing: Boolean) {
        connectivityTesting = testing
        binding.progressConnectivity.visibility = if (testing) VISIBLE else GONE
        // INVISIBLE rather than GONE keeps the row's width while the spinner replaces the icon;
        // ending a test does not restore the delay, which comes from a later bindNodeDelay or
        // bindNodeName.
        binding.ivConnectivityAction.visibility = if (testing) INVISIBLE else VISIBLE
        binding.rowConnectivityTest.isEnabled = !testing
        if (testing) {
            bindNodeDelay(null, true)
        }
    }

    fun isConnecting(): Boolean {
        return binding.connectionStatusView.state == ConnectionStatusView.State.CONNECTING
    }

    fun bindNodeDelay(delay: Long?, testing: Boolean) {
        // The testing flag outranks the delay, then null hides the row. Example: 250 shows the ms
        // text in the OK colour, while 0 or 6000 shows the timeout text in red.
        when {
            testing -> {
                binding.layoutCurrentDelay.visibility = VISIBLE
                binding.progressCurrentDelay.visibility = VISIBLE
                binding.tvCurrentDelay.visibility = GONE
            }

            delay == null -> {
                binding.layoutCurrentDelay.visibility = GONE
            }

            else -> {
                binding.layoutCurrentDelay.visibility = VISIBLE
                binding.progressCurrentDelay.visibility = GONE
                binding.tvCurrentDelay.visibility = VISIBLE
                // Delays outside 1..5999 ms are shown as a timeout
                if (delay in 1..5999) {
                    binding.tvCurrentDelay.text =
                        context.getString(com.elrinix.proxy.app.R.string.result_delay_ms, delay)
                    binding.tvCurrentDelay.setTextColor(
                        ContextCompat.getColor(context, com.elrinix.proxy.app.R.color.colorDelayOk)
                    )
                } else {
                    binding.tvCurrentDelay.setText(com.elrinix.proxy.app.R.string.result_delay_timeout)
                    binding.tvCurrentDelay.setTextColor(
                        ContextCompat.getColor(context, com.elrinix.proxy.app.R.color.colorRed)
                    )
                }
            }
        }
    }

    /**
     * Exposes the time text so callers can update the countdown directly.
     */
    fun provideTimeView(): AppCompatTextView = binding.tvTime

    fun bindAvailableTime() {
        // The remaining seconds come from the remote config and are formatted by GoxBoxConfig.
        val remainingSeconds = GoxApiRemoteConfig.getInstance().provideUseTime()
        binding.tvTime.text = GoxBoxConfig.formatTime(remainingSeconds)
        bindRewardTimeLabel()
    }

    fun bindRewardTimeLabel() {
        val config = GoxApiRemoteConfig.getInstance().currentConfig
        // The button appears only when the config is enabled overall and the reward scene is
        // enabled too.
        val rewardEnabled = config.enable && config.bSceneByTypeEnabled(SceneType.REWARD)
        binding.btnAddTime.visibility = if (rewardEnabled) VISIBLE else GONE
        if (!rewardEnabled) {
            return
        }
        val seconds = GoxApiRemoteConfig.getInstance().provideAddOneTimeSeconds()
        // Example: 120 seconds shows the minute string with 2, while 90 seconds shows the seconds
        // string with 90.
        binding.btnAddTime.text = if (seconds % 60 == 0) {
            context.getString(R.string.main_reward_time_min, seconds / 60)
        } else {
            context.getString(R.string.main_reward_time_sec, seconds)
        }
    }

    fun setRewardTimeEnabled(enabled: Boolean) {
        binding.btnAddTime.isEnabled = enabled
        // A disabled button is dimmed to 60% alpha as a visual cue.
        binding.btnAddTime.alpha = if (enabled) 1f else 0.6f
    }

    /**
     * Exposes the banner frame so callers can attach their own content.
     */
    fun provideNativeContainer(): FrameLayout = binding.viewBanner

    fun updateSpeed(status: StatusMessage) {
        try {
            // Formatting or binding errors are printed and never thrown to the caller.
            runCatching {
                binding.tvUploadSpeed.text = "${Libbox.formatBytes(status.uplink)}/s"
                binding.tvDownloadSpeed.text = "${Libbox.formatBytes(status.downlink)}/s"
            }.onFailure { it.printStackTrace() }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
