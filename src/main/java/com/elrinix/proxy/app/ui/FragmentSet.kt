/*
 * Inflates the settings page layout and keeps its binding only while the view exists, clearing it
 * in onDestroyView; startFragment adds no behavior.
 */
package com.elrinix.proxy.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elrinix.proxy.app.databinding.FragmentSetBinding

class FragmentSet : PageFragment() {

    private var _binding: FragmentSetBinding? = null
    /**
     * Throws if used before fragmentView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun fragmentView(inflater: LayoutInflater, container: ViewGroup?): View {
        _binding = FragmentSetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun startFragment() {

    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
