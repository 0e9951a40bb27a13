/*
 * Base fragment that takes its view from fragmentView and runs startFragment once per view
 * lifetime. The flag set in onViewCreated blocks repeats, and onDestroyView clears it so a
 * recreated view starts again.
 */
package com.elrinix.proxy.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicBoolean

abstract class PageFragment: Fragment() {
    private val bFrgLoaded= AtomicBoolean(false)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return fragmentView(inflater,container)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getAndSet returns the old value, so only the first onViewCreated after a reset gets past
        // here.
        if(bFrgLoaded.getAndSet(true)){
            return
        }
        startFragment()
    }

    abstract fun fragmentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View



    abstract fun startFragment()

    override fun onDestroyView() {
        super.onDestroyView()
        bFrgLoaded.compareAndSet(true,false)
    }

}
