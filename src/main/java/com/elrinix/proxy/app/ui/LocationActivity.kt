/*
 * Shows VPN nodes on two swipeable pages. Page 0 lists remote-config nodes, falling back to
 * bundled asset nodes. Page 1 lists nodes from the view model's apiNodes flow. loadData shows
 * cached lists at once, then asks the view model for fresh nodes; the results come back through
 * the flow collectors and the remote-node listener. Each of these paths calls publish, which
 * resubmits both adapters with the current selection and active tab. Picking a node saves its tab,
 * binds it in the view model and closes the screen.
 */
package com.elrinix.proxy.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.VpnSource
import com.elrinix.linkapi.api.data.AdPlacement
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.request.GoxApiNetworkManager
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import com.elrinix.proxy.app.App
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityLocationBinding
import com.elrinix.proxy.app.ui.adapter.LocationListAdapter
import com.elrinix.proxy.app.ui.adapter.LocationNodeTab
import com.elrinix.proxy.app.viewmodel.NodeDelayStore
import com.elrinix.proxy.app.widgets.ListStateContainerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationActivity : PageBar() {
    private lateinit var binding: ActivityLocationBinding
    /**
     * Fallback that stops the refresh spinner after REFRESH_SPINNER_TIMEOUT_MS; loadData,
     * finishRefresh and onDestroy all cancel it.
     */
    private var refreshTimeoutJob: Job? = null
    /**  列表适配器 */
    private val nodes1Adapter by lazy {
        // Only the NODES1 adapter gets the second callback, which chooses a node automatically
        // instead of the tapped one.
        LocationListAdapter(LocationNodeTab.NODES1, { selectNode(LocationNodeTab.NODES1, it) }, {
            selectAutoLocation()
        })
    }
    private val nodes2Adapter by lazy {
        LocationListAdapter(LocationNodeTab.NODES2, { selectNode(LocationNodeTab.NODES2, it) })
    }
    private var nodes1: List<GoxApiNode> = emptyList()
    private var nodes2: List<GoxApiNode> = emptyList()
    private var currentTab = LocationNodeTab.NODES1
    /**
     * Makes the pager jump to the active tab only once, the first time either list has content, so
     * later publishes do not undo the user's swipes.
     */
    private var pagerRestored = false
    /**
     * Replaces nodes1 when the remote node map changes and republishes without stopping the
     * spinner; startUiView registers it and onDestroy removes it.
     */
    private val remoteNodeListener: (Map<String, List<GoxApiNode>>) -> Unit = {
        nodes1 = viewModelUser.convertToUiList(it)
        publish(false)
    }
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Position 0 is the NODES1 page and any other position is NODES2, matching
            // LocationPagerAdapter.
            currentTab = if (position == 0) LocationNodeTab.NODES1 else LocationNodeTab.NODES2
            renderTabs()
        }
    }

    override fun bindUiView(): View {
        binding = ActivityLocationBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun startUiView() {
        setPageTitle(R.string.main_item_server)
        bindBackRes(R.drawable.ic_arrow_back)
        binding.pager.adapter = LocationPagerAdapter()
        binding.pager.offscreenPageLimit = 1
        binding.pager.registerOnPageChangeCallback(pageChangeCallback)
        renderTabs()
        binding.locationTabs.tabNodes1.setOnClickListener { binding.pager.setCurrentItem(0, true) }
        binding.locationTabs.tabNodes2.setOnClickListener { binding.pager.setCurrentItem(1, true) }
        GoxApiRemoteConfig.getInstance().addRemoteNodeListener(remoteNodeListener)
        // The collectors run only while STARTED and restart on return. An apiNodes emission is the
        // query result, so it also stops the spinner. Errors only stop the spinner, and vpnNode
        // changes republish to move the selection mark.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModelUser.apiNodes.collect {
                        nodes2 = it
                        publish(true)
                    }
                }
                launch {
                    viewModelUser.errorEvent.collect { finishRefresh() }
                }
                launch {
                    viewModelUser.vpnNode.collect { publish(false) }
                }
            }
        }
        if (GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.INTERS_LOCATION)) {
            GoxApiSdk.getInstance().loadAndShow(this@LocationActivity, SceneType.INTERS, null)
        }
    }

    override fun startUiEvent() {
        binding.srServer.setColorSchemeResources(R.color.colorAccent)
        // Swipe-to-refresh may start only when the visible page's list is at its top; with no list
        // found, the callback reports it cannot scroll.
        binding.srServer.setOnChildScrollUpCallback { _, _ -> currentList()?.canScrollVertically(-1) ?: false }
        binding.srServer.setOnRefreshListener { loadData(true) }
        // Posting delays the first load until the refresh layout is attached, so the spinner can
        // show.
        binding.srServer.post { loadData(true) }
    }

    override fun onDestroy() {
        refreshTimeoutJob?.cancel()
        binding.pager.unregisterOnPageChangeCallback(pageChangeCallback)
        GoxApiRemoteConfig.getInstance().removeRemoteNodeListener(remoteNodeListener)
        super.onDestroy()
    }

    /**
     * Every caller in this class passes true; bForce is passed on to queryNodeFlow.
     */
    private fun loadData(bForce: Boolean = false) {
        refreshTimeoutJob?.cancel()
        binding.srServer.isRefreshing = true
        binding.scvServer.viewState = ListStateContainerView.ViewState.CONTENT
        val cache = GoxApiRemoteConfig.getInstance().currentNodeMap
        val cached = viewModelUser.convertToUiList(cache.orEmpty())
        // An empty remote cache falls back to the asset node map.
        nodes1 = cached.ifEmpty { assetNodes() }
        nodes2 = viewModelUser.currentApiNodeList()
        publish(false)
        val userInfo = GoxApiCoreApp.userInfo
        // Without network or user info, the spinner stops and no query is sent; a missing user
        // only triggers requestUserInfo.
        if (!hasNetwork() || userInfo == null) {
            if (userInfo == null) viewModelUser.requestUserInfo()
            finishRefresh()
            return
        }
        // If neither a result nor an error arrives, this stops the spinner after the timeout.
        refreshTimeoutJob = lifecycleScope.launch {
            delay(REFRESH_SPINNER_TIMEOUT_MS)
            finishRefresh()
        }
        // Only exceptions thrown directly by queryCountry are caught here; they stop the spinner.
        lifecycleScope.launch {
            try {
                queryCountry(userInfo.token, bForce)
            } catch (e: Exception) {
                e.printStackTrace()
                finishRefresh()
            }
        }
    }

    /**  数据发布 */
    private fun publish(stopRefresh: Boolean) {
        // Both adapters get the same selected node and active tab, so each page can mark the
        // selection.
        val selected = displayedNode()
        val activeTab = activeTab()
        nodes1Adapter.submit(visibleNodes(nodes1), selected, activeTab)
        nodes2Adapter.submit(visibleNodes(nodes2), selected, activeTab)
        restorePagerIfNeeded(activeTab)
        if (stopRefresh) finishRefresh()
    }

    private fun restorePagerIfNeeded(activeTab: LocationNodeTab) {
        // Reads as pagerRestored || (both lists empty): it waits until at least one list has
        // nodes.
        if (pagerRestored || nodes1.isEmpty() && nodes2.isEmpty()) return
        pagerRestored = true
        currentTab = activeTab
        // Jumps without animation, since this restores state rather than answering a tap.
        binding.pager.setCurrentItem(if (activeTab == LocationNodeTab.NODES2) 1 else 0, false)
        renderTabs()
    }

    private fun renderTabs() {
        val tabs = binding.locationTabs
        tabs.tabNodes1.isSelected = currentTab == LocationNodeTab.NODES1
        tabs.tabNodes2.isSelected = currentTab != LocationNodeTab.NODES1
    }

    private fun currentList(): RecyclerView? {
        // The first child of a ViewPager2 is its inner RecyclerView, whose item views are the
        // per-page lists; this is null until the current page is laid out.
        val recyclerView = binding.pager.getChildAt(0) as? RecyclerView ?: return null
        val holder = recyclerView.findViewHolderForAdapterPosition(binding.pager.currentItem) ?: return null
        return holder.itemView as? RecyclerView
    }

    /**  点击选择节点 */
    private fun selectNode(tab: LocationNodeTab, node: GoxApiNode) {
        saveActiveTab(tab)
        // The manual choice sets true; selectAutoLocation sets false.
        App.bLocationSelected = true
        App.vpnSource = VpnSource.NODE
        viewModelUser.bindVpnNodeData(node)
        finish()
    }

    /**
     * If the selected node is only in nodes2, the result is NODES2. If it is in both lists, in
     * neither, or there is no selection, the saved preference decides.
     */
    private fun activeTab(): LocationNodeTab {
        val saved = savedActiveTab()
        val selected = displayedNode() ?: return saved
        val inNodes1 = containsNode(nodes1, selected)
        val inNodes2 = containsNode(nodes2, selected)
        return when {
            inNodes1 && inNodes2 -> saved
            inNodes1 -> LocationNodeTab.NODES1
            inNodes2 -> LocationNodeTab.NODES2
            else -> saved
        }
    }

    private fun containsNode(nodes: List<GoxApiNode>, selected: GoxApiNode): Boolean {
        return nodes.any { it.isSameNode(selected) }
    }

    private fun GoxApiNode.isSameNode(selected: GoxApiNode): Boolean {
        // The id is compared only when the selected id is positive; a name match counts even when
        // the ids differ.
        return (selected.id > 0 && id == selected.id) || name == selected.name
    }

    private fun savedActiveTab(): LocationNodeTab {
        // A stored 1 means NODES2; any other value means NODES1.
        return if (GoxApiPrefs.getInstance().pfLocationTab == 1) LocationNodeTab.NODES2 else LocationNodeTab.NODES1
    }

    private fun saveActiveTab(tab: LocationNodeTab) {
        GoxApiPrefs.getInstance().pfLocationTab = if (tab == LocationNodeTab.NODES2) 1 else 0
    }

    private fun displayedNode(): GoxApiNode? {
        // localNode takes precedence over the view model's current node.
        return GoxApiCoreApp.localNode ?: viewModelUser.currentVpnNode
    }

    /**
     * Safe to call repeatedly: it clears the timeout job and resets the spinner and the list
     * state.
     */
    private fun finishRefresh() {
        refreshTimeoutJob?.cancel()
        refreshTimeoutJob = null
        binding.srServer.isRefreshing = false
        binding.scvServer.viewState = ListStateContainerView.ViewState.CONTENT
    }

    /**  更新服务器节点 */
    fun queryCountry(token: String, bForce: Boolean = false) {
        // Results come back through the view model's apiNodes and errorEvent flows, not through a
        // return value.
        viewModelUser.queryNodeFlow(token, bForce)
    }

    /** 优先选延迟有效的最低延迟节点，否则退回到所有可见节点中延迟最低的 */
    private fun selectAutoLocation() {
        // Only visible nodes1 entries are considered. With delays 0, 120 and 80 below the timeout,
        // 80 wins. If every delay is 0 or at least the timeout, the smallest overall is chosen. An
        // empty list returns without closing the screen.
        val visible = visibleNodes(nodes1)
        val selectedNode = visible
            .filter { it.delay in 1L until GoxBoxSpeedTest.DELAY_TIME_OUT }
            .minByOrNull { it.delay }
            ?: visible.minByOrNull { it.delay }
            ?: return
        saveActiveTab(LocationNodeTab.NODES1)
        App.bLocationSelected = false
        App.vpnSource = VpnSource.NODE
        viewModelUser.bindVpnNodeData(selectedNode)
        finish()
    }

    private fun visibleNodes(nodes: List<GoxApiNode>): List<GoxApiNode> {
        // Drops nodes that filterUnblockedNodes excludes, hands the filtered list to
        // NodeDelayStore.applyTo, and returns that same list.
        return GoxApiRemoteConfig.getInstance().filterUnblockedNodes(nodes).also { NodeDelayStore.applyTo(it) }
    }

    private fun hasNetwork(): Boolean {
        return GoxApiNetworkManager.instance.getCurrentNetworkState().connected
    }

    private fun assetNodes(): List<GoxApiNode> {
        val map = GoxApiRemoteConfig.getInstance().loadAssetNodeMap() ?: return emptyList()
        return viewModelUser.convertToUiList(map)
    }

    /**
     * Returning null gives this screen no native ad container.
     */
    override fun bindNativeContainerView(): FrameLayout? = null

    /**
     * Exactly two fixed pages, each a plain vertical RecyclerView with a divider; item ids equal
     * positions, so the pages keep their identity.
     */
    private inner class LocationPagerAdapter : RecyclerView.Adapter<LocationPagerAdapter.PageHolder>() {
        init {
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val recyclerView = RecyclerView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layoutManager = LinearLayoutManager(context)
                val divider = DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
                ContextCompat.getDrawable(context, R.drawable.divider)?.let {
                    divider.setDrawable(it)
                }
                addItemDecoration(divider)
            }
            return PageHolder(recyclerView)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            // Binding only attaches one of the lazily built adapters, so publish updates a page's
            // content even while that page is off screen.
            holder.list.adapter = if (position == 0) nodes1Adapter else nodes2Adapter
        }

        override fun getItemCount(): Int = 2

        override fun getItemId(position: Int): Long = position.toLong()

        inner class PageHolder(val list: RecyclerView) : RecyclerView.ViewHolder(list)
    }

    companion object {
        /**
         * Ten seconds before the spinner is forced off.
         */
        private const val REFRESH_SPINNER_TIMEOUT_MS = 10000L
    }
}
