/*
 * Screen that lets the user pick one of three language tags and marks the active one. bindUiView
 * inflates the layout, startUiView sets the title, back icon and marks, and startUiEvent wires the
 * row clicks. Each click passes its tag to GoxApiLanguage.select and logs it to analytics. The
 * marks are drawn only by renderSelection, which runs from startUiView.
 */
package com.elrinix.proxy.app.ui

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.elrinix.linkapi.api.GoxApiLanguage
import com.elrinix.linkapi.api.analytics.GoxApiAFManager
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityLanguageBinding

/**
 * Language selection screen offering English, Russian and Persian.
 */
class LanguageActivity : PageBar() {

    /**
     * This is assigned in bindUiView, so startUiView and startUiEvent depend on that running
     * first.
     */
    private lateinit var binding: ActivityLanguageBinding

    override fun bindUiView(): View {
        binding = ActivityLanguageBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun startUiView() {
        setPageTitle(R.string.set_language)
        bindBackRes(R.drawable.ic_arrow_back)
        renderSelection()
    }

    override fun startUiEvent() {
        binding.viewEnglish.setOnClickListener { selectLanguage("en") }
        binding.viewRussian.setOnClickListener { selectLanguage("ru") }
        binding.viewPersian.setOnClickListener { selectLanguage("fa") }
    }

    private fun selectLanguage(languageTag: String) {
        GoxApiLanguage.select(this, languageTag)
        GoxApiAFManager.trackLanguageSelect(languageTag)
    }

    /** Marks the row of the currently resolved language. */
    private fun renderSelection() {
        val selected = GoxApiLanguage.resolve(this)
        // These are exact string matches. A resolved tag such as "en-US" would leave no row
        // marked.
        bindRow(binding.tvEnglish, binding.ivEnglish, selected == "en")
        bindRow(binding.tvRussian, binding.ivRussian, selected == "ru")
        bindRow(binding.tvPersian, binding.ivPersian, selected == "fa")
    }

    private fun bindRow(label: AppCompatTextView, mark: AppCompatImageView, selected: Boolean) {
        // GONE collapses the check mark's space on rows that are not selected.
        mark.visibility = if (selected) View.VISIBLE else View.GONE
        label.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.colorAccent else R.color.colorDark,
            ),
        )
    }

    /**
     * This screen provides no native content container.
     */
    override fun bindNativeContainerView(): FrameLayout? = null
}
