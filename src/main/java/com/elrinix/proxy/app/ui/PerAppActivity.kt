/*
 * Shows a searchable list of launchable apps and lets the user tick which ones use the per-app
 * proxy, saving each change to GoxBoxSettings right away. startUiView copies the saved package set
 * into selected and writes it back. It then gives the adapter read and toggle access to that set
 * and loads the apps off the main thread. The loaded list is held in allApps, and each search edit
 * filters it into the adapter. Back, the search key and starting a drag first hide the keyboard,
 * and back closes the screen only when there is nothing to hide.
 */
package com.elrinix.proxy.app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityPerAppBinding
import com.elrinix.proxy.app.ui.adapter.PerAppAdapter
import com.elrinix.proxy.app.ui.adapter.PerAppItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PerAppActivity : PageBar() {
    private lateinit var binding: ActivityPerAppBinding
    private lateinit var adapter: PerAppAdapter
    /**
     * The working set of package names. The adapter reads it live through isSelected, and changes
     * go through toggleApp so the settings stay in step.
     */
    private lateinit var selected: MutableSet<String>
    /**
     * Stays empty until loadApps finishes, so filtering before then submits an empty list.
     */
    private var allApps: List<PerAppItem> = emptyList()

    override fun bindUiView(): View = ActivityPerAppBinding.inflate(layoutInflater).also { binding = it }.root

    override fun startUiView() {
        setPageTitle(R.string.set_per_app)
        bindBackRes(R.drawable.ic_arrow_back) {
            if (!dismissSearchInput()) finish()
        }

        selected = GoxBoxSettings.perAppProxyList.toMutableSet()
        // Saving at once also forces mode 1 and sets the enabled flag from the saved set, even if
        // the user never toggles anything.
        persistSelection()
        adapter = PerAppAdapter(
            isSelected = { selected.contains(it) },
            onToggle = ::toggleApp
        )
        binding.rvApps.layoutManager = LinearLayoutManager(this)
        binding.rvApps.adapter = adapter

        loadApps()
    }

    override fun startUiEvent() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterApps(s?.toString().orEmpty())
            }
        })
        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            if (
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                dismissSearchInput()
                true
            } else {
                false
            }
        }
        binding.rvApps.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) dismissSearchInput()
            }
        })
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!dismissSearchInput()) finish()
                }
            }
        )
    }

    override fun bindNativeContainerView(): FrameLayout? = null

    private fun loadApps() {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        lifecycleScope.launch {
            // Loading labels and icons runs on Dispatchers.Default. The code after it resumes on
            // lifecycleScope's main thread, where views may be touched.
            val launcherApps = withContext(Dispatchers.Default) {
                queryLauncherApps()
            }
            // Selected apps first, then alphabetically by label
            allApps = launcherApps.sortedWith(
                compareByDescending<PerAppItem> { selected.contains(it.packageName) }
                    .thenBy { it.label.lowercase() }
            )
            // The progress bar is hidden before filtering because filterApps only shows the empty
            // text once loading is over.
            binding.progress.visibility = View.GONE
            // Re-applies any query typed while the list was still loading.
            filterApps(binding.etSearch.text?.toString().orEmpty())
        }
    }

    private fun filterApps(query: String) {
        // A blank query shows everything. Otherwise " chr " becomes "chr" and matches a label such
        // as "Chrome" ignoring case, or any package name containing it.
        val q = query.trim()
        val filtered =
            if (q.isEmpty()) allApps else allApps.filter {
                it.label.contains(q, true) || it.packageName.contains(q, true)
            }
        adapter.submit(filtered)
        // While loading, an empty result is expected, so the empty message stays hidden.
        binding.tvEmpty.visibility = if (filtered.isEmpty() && binding.progress.visibility != View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun persistSelection() {
        GoxBoxSettings.perAppProxyList = selected.toSet()
        GoxBoxSettings.perAppProxyMode = 1
        // Removing the last package saves an empty set and turns the per-app proxy off.
        GoxBoxSettings.perAppProxyEnabled = selected.isNotEmpty()
    }

    private fun toggleApp(packageName: String) {
        // add returns false for a package already present, so a second tap removes it; two taps
        // leave the set as it was.
        if (!selected.add(packageName)) selected.remove(packageName)
        persistSelection()
        // Only that row is redrawn. Selected apps move to the top only on the next load.
        adapter.refreshItem(packageName)
    }

    /**
     * Returns true when it consumed the action by clearing focus and hiding the keyboard. Callers
     * then skip finish, so the first back press only closes the keyboard.
     */
    private fun dismissSearchInput(): Boolean {
        val imeVisible = ViewCompat.getRootWindowInsets(window.decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        val hasFocus = binding.etSearch.hasFocus()
        if (!imeVisible && !hasFocus) return false
        binding.etSearch.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
        return true
    }

    private fun queryLauncherApps(): List<PerAppItem> {
        val pm = packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Android 13 added the ResolveInfoFlags overload; older releases take int flags.
        val launchers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
        }
        return launchers
            .mapNotNull { resolve ->
                val packageName = resolve.activityInfo?.packageName ?: return@mapNotNull null
                // Leaves this app itself out of the list.
                if (packageName == this.packageName) return@mapNotNull null
                PerAppItem(
                    packageName = packageName,
                    label = resolve.loadLabel(pm).toString().ifBlank { packageName },
                    icon = resolve.loadIcon(pm)
                )
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}
