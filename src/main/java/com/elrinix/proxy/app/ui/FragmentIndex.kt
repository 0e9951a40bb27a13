/*
 * Shows a connection status view that moves to the next of three states on every tap, updating the
 * view and a matching text label together. The state lives only in the view and is not tied to any
 * connection logic here.
 */
package com.elrinix.proxy.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.FragmentIndexBinding
import com.elrinix.proxy.app.ui.view.ConnectionStatusView

class FragmentIndex : PageFragment() {

    private var _binding: FragmentIndexBinding? = null
    /**
     * Valid only between fragmentView and onDestroyView; any use outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    override fun fragmentView(inflater: LayoutInflater, container: ViewGroup?): View {
        _binding = FragmentIndexBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun startFragment() {
        // 初始状态：未连接
        renderState(ConnectionStatusView.State.DISCONNECTED)

        // 点击循环切换状态
        binding.connectionStatusView.setOnClickListener {
            // The cycle is DISCONNECTED → CONNECTING → CONNECTED → DISCONNECTED; the when has no
            // else, so adding a State value requires a new branch here.
            val next = when (binding.connectionStatusView.state) {
                ConnectionStatusView.State.DISCONNECTED -> ConnectionStatusView.State.CONNECTING
                ConnectionStatusView.State.CONNECTING   -> ConnectionStatusView.State.CONNECTED
                ConnectionStatusView.State.CONNECTED    -> ConnectionStatusView.State.DISCONNECTED
            }
            renderState(next)
        }
    }

    private fun renderState(state: ConnectionStatusView.State) {
        // Setting the view state and the label in one place keeps the two from drifting apart.
        binding.connectionStatusView.state = state
        binding.tvConnectionState.setText(
            when (state) {
                ConnectionStatusView.State.DISCONNECTED -> R.string.connection_state_disconnected
                ConnectionStatusView.State.CONNECTING   -> R.string.connection_state_connecting
                ConnectionStatusView.State.CONNECTED    -> R.string.connection_state_connected
            }
        )
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
