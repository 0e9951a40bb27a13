/*
 * Shows a tips dialog with a title, message, confirm button and optional cancel button, built
 * through the nested Builder. The Builder puts the texts into an arguments Bundle and keeps the
 * two callbacks in fields, then adds a new fragment under the shared TAG; initView reads the
 * Bundle back once the view exists. show first dismisses any visible dialog with that tag and
 * waits before adding the replacement. Each fragment transaction is wrapped in runCatching, so
 * failures are only printed.
 */
package com.elrinix.proxy.app.widgets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.elrinix.linkapi.api.utils.GoxApiCoroutineScope
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.DialogTipsBinding

class DialogNormal : DialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: DialogTipsBinding? = null
    private val binding get() = _binding!!
    private lateinit var dialogContext: Context

    /**
     * Builder.showSelf sets both callbacks directly before the fragment is added; they do not go
     * through the arguments Bundle.
     */
    private var onConfirmListener: (() -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogContext = requireContext()
        setStyle(STYLE_NO_TITLE, R.style.DialogNormalStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogTipsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            setCanceledOnTouchOutside(true)
            setOnCancelListener { this@DialogNormal.dismiss() }
            setCancelable(false)
            // Width is 85% of the screen width, truncated; for example 1080 px gives 918. Height
            // wraps the content.
            window?.setLayout((GoxBoxConfig.getScreenWidth(dialogContext) * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // Missing keys fall back to an empty title and content and to the library ok/cancel
        // strings. showCancel stays false unless the Builder set it, so the cancel button is
        // hidden by default.
        val title = arguments?.getString(ARG_TITLE) ?: ""
        val content = arguments?.getString(ARG_CONTENT) ?: ""
        val confirmText = arguments?.getString(ARG_CONFIRM_TEXT) ?: resources.getString(com.elrinix.linkbox.R.string.ok)
        val cancelText = arguments?.getString(ARG_CANCEL_TEXT) ?: resources.getString(com.elrinix.linkbox.R.string.cancel)
        val showCancel = arguments?.getBoolean(ARG_SHOW_CANCEL) ?: false
        binding.tvInfo.text = title
        binding.tvContent.text = content
        binding.btnOk.text = confirmText
        binding.btnCancel.text = cancelText
        binding.btnCancel.visibility = if (showCancel) View.VISIBLE else View.GONE

        // Each button runs its callback if one was set, then dismisses; a null callback just
        // closes the dialog.
        binding.btnOk.setOnClickListener {
            onConfirmListener?.invoke()
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            onCancelListener?.invoke()
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Every setter returns the Builder so calls can be chained.
     */
    class Builder {
        private val args = Bundle()
        private var onConfirm: (() -> Unit)? = null
        private var onCancel: (() -> Unit)? = null

        fun setTitle(title: String) = apply { args.putString(ARG_TITLE, title) }
        fun setContent(content: String) = apply { args.putString(ARG_CONTENT, content) }
        fun setConfirmText(text: String) = apply { args.putString(ARG_CONFIRM_TEXT, text) }
        fun setCancelText(text: String) = apply { args.putString(ARG_CANCEL_TEXT, text) }
        fun setOnConfirm(listener: () -> Unit) = apply { onConfirm = listener }
        fun setOnCancel(listener: () -> Unit) = apply { onCancel = listener }
        fun setShowCancel(visible: Boolean) = apply { args.putBoolean(ARG_SHOW_CANCEL, visible) }

        fun show(fragmentManager: FragmentManager) {
            runCatching {
                // dismissSelf is true only if a dialog under TAG was showing. dismiss commits its
                // removal asynchronously, so showing at once would still find the old tag, and
                // showSelf would add nothing.
                if (!dismissSelf(fragmentManager)) {
                    showSelf(fragmentManager)
                } else {
                    // Give the dismissed dialog time to go away before showing the new one
                    GoxApiCoroutineScope.runDelayedOnMain(300) {
                        showSelf(fragmentManager)
                    }
                }
            }.onFailure {
                it.printStackTrace()
            }
        }

        fun showSelf(fragmentManager: FragmentManager) {
            runCatching {
                // Does nothing if a fragment with TAG is already present, or if the manager is
                // destroyed or has saved state. A second showSelf while one dialog is up is
                // therefore ignored.
                if (fragmentManager.findFragmentByTag(TAG) == null && !fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                    val dialog = DialogNormal().apply {
                        arguments = args
                        onConfirmListener = this@Builder.onConfirm
                        onCancelListener = this@Builder.onCancel
                    }
                    fragmentManager.beginTransaction().apply {
                        add(dialog, TAG)
                    }.commitAllowingStateLoss()
                }
            }.onFailure {
                it.printStackTrace()
            }
        }

        fun dismissSelf(fm: FragmentManager): Boolean {
            return runCatching {
                (fm.findFragmentByTag(TAG)?.let { it as? DialogFragment } ?: return@runCatching false).takeIf { it.dialog?.isShowing == true }?.run {
                    // After state is saved, a plain dismiss would throw, so the state-loss variant
                    // is used there.
                    if (fm.isStateSaved) this.dismissAllowingStateLoss() else this.dismiss()
                    true
                } ?: false
            }.onFailure {
                it.printStackTrace()
            }.getOrElse {
                false
            }
        }

    }

    companion object {
        const val TAG = "DialogNormal"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_CONTENT = "arg_content"
        private const val ARG_CONFIRM_TEXT = "arg_confirm_text"
        private const val ARG_CANCEL_TEXT = "arg_cancel_text"
        private const val ARG_SHOW_CANCEL = "arg_show_cancel"
    }
}
