/*
 * Shows nodes as an accordion list grouped by country, with an optional header row and an
 * automatic-pick row on the NODES1 page. submit stores the nodes and current node, finds the
 * matching active node, then calls rebuildRows. rebuildRows groups and sorts the nodes, reconciles
 * which countries are expanded, and flattens everything into rows, which each adapter callback
 * reads by position. Header and country click listeners change the shared expansion state
 * (isDefaultExpanded, expandedCountries) and call rebuildRows again, which redraws the whole list.
 */
package com.elrinix.proxy.app.ui.adapter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.analytics.GoxApiClickNode
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ItemLocationCountryBinding
import com.elrinix.proxy.app.databinding.ItemLocationNodeBinding
import com.elrinix.proxy.app.viewmodel.NodeDelayStore
import com.elrinix.linkapi.R as GoxApiCoreR

/**
 * Danh sách vị trí dạng accordion: node được nhóm theo quốc gia, mỗi nhóm mở rộng ra các node.
 */
class LocationListAdapter(
        private val page: LocationNodeTab,
        private val onNodeClick: (GoxApiNode) -> Unit,
        private val onAutoLocationClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flattened row model. Each variant maps to exactly one view type number in getItemViewType,
     * and onCreateViewHolder and onBindViewHolder must keep that same pairing.
     */
    private sealed interface RowItem {
        data class CurrentNode(val node: GoxApiNode?, val expanded: Boolean) : RowItem
        data object AutoLocation : RowItem
        data class Country(val group: CountryGroup, val expanded: Boolean) : RowItem
        /**
         * Carries its group as well as the node, but binding only reads the node.
         */
        data class ChildNode(val group: CountryGroup, val node: GoxApiNode) : RowItem
        data object Empty : RowItem
    }

    /**
     * countryCode is the lowercased parentName shared by the group's nodes, and nodes are already
     * sorted by city name.
     */
    private data class CountryGroup(
            val countryCode: String,
            val countryName: String,
            val nodes: List<GoxApiNode>,
            /** Nhóm có node pinned — xếp lên đầu danh sách. */
            val pinned: Boolean = false
    )

    private var nodes: List<GoxApiNode> = emptyList()
    /**
     * Set only while this page is the active tab, and always an instance taken from nodes, because
     * showsActive compares by identity.
     */
    private var activeNode: GoxApiNode? = null
    private var currentNode: GoxApiNode? = null
    private var activeTab: LocationNodeTab = LocationNodeTab.NODES1

    /** Các quốc gia đang được mở rộng. */
    private val expandedCountries = linkedSetOf<String>()
    /**
     * Toggled by the header row. It sets the header's arrow and whether the AutoLocation row is
     * shown, and it starts expanded.
     */
    private var isDefaultExpanded: Boolean = true

    private var countryGroups: List<CountryGroup> = emptyList()
    /**
     * Country codes seen at the previous rebuild, so rebuildRows can tell a newly appearing
     * country from one the user collapsed.
     */
    private val knownCountries = LinkedHashSet<String>()
    /**
     * Whole row list replaced on every rebuild; every position passed by RecyclerView indexes into
     * it.
     */
    private var rows: List<RowItem> = emptyList()

    /**
     * The fields must be assigned before resolveActiveNode and rebuildRows run, since both read
     * them.
     */
    fun submit(nodes: List<GoxApiNode>, currentNode: GoxApiNode?, activeTab: LocationNodeTab) {
        this.nodes = nodes
        this.currentNode = currentNode
        this.activeTab = activeTab
        activeNode = resolveActiveNode(nodes, currentNode, page == activeTab)
        rebuildRows()
    }

    /**
     * Identity check, so a node that is equal but a separate object from activeNode does not show
     * the badge.
     */
    private fun showsActive(node: GoxApiNode): Boolean = node === activeNode

    /**
     * Matches by positive id first. Otherwise it matches by name, preferring the same host and
     * port. Example: current has id 0 and name "A", and two nodes are named "A" with only the
     * second sharing host and port, so the second is returned; if neither shared them, the first
     * would be.
     */
    private fun resolveActiveNode(
            nodes: List<GoxApiNode>,
            current: GoxApiNode?,
            onActiveTab: Boolean
    ): GoxApiNode? {
        if (!onActiveTab || current == null) return null
        // When the id matches nothing, this falls through to name matching instead of returning
        // null.
        if (current.id > 0) nodes.firstOrNull { it.id == current.id }?.let { return it }
        val sameName = nodes.filter { it.name == current.name }
        if (sameName.isEmpty()) return null
        return sameName.firstOrNull {
            it.host == current.host && it.port == current.port
        } ?: sameName.first()
    }

    private fun rebuildRows() {
        countryGroups = groupNodes(nodes)

        // Quốc gia mới xuất hiện được mở rộng mặc định; quốc gia đã biết giữ nguyên trạng thái.
        val currentCodes = countryGroups.map { it.countryCode }.toSet()
        // Example: known {us, de}, current {de, jp}. jp is added as expanded, us is dropped by
        // retainAll, and de keeps whatever state it had.
        expandedCountries.addAll(currentCodes - knownCountries)
        knownCountries.clear()
        knownCountries.addAll(currentCodes)
        // Dropping vanished codes means a country that disappears and later returns counts as new
        // and opens expanded again.
        expandedCountries.retainAll(currentCodes)

        rows =
                buildList {
                    // Only the NODES1 page gets the header row and, when it is expanded, the
                    // automatic row.
                    if (page == LocationNodeTab.NODES1) {
                        add(RowItem.CurrentNode(currentNode, isDefaultExpanded))
                        if (isDefaultExpanded) {
                            add(RowItem.AutoLocation)
                        }
                    }
                    // With no groups, a single Empty row is shown, still below the header rows on
                    // NODES1.
                    if (countryGroups.isEmpty()) {
                        add(RowItem.Empty)
                    } else {
                        countryGroups.forEach { group ->
                            val expanded = group.countryCode in expandedCountries
                            add(RowItem.Country(group, expanded))
                            if (expanded) {
                                group.nodes.forEach { node -> add(RowItem.ChildNode(group, node)) }
                            }
                        }
                    }
                }
        // The list is rebuilt without diffing, so every row is redrawn.
        notifyDataSetChanged()
    }

    private fun groupNodes(nodes: List<GoxApiNode>): List<CountryGroup> {
        // Grouping uses the lowercased parentName, so "US" and "us" fall into one group; insertion
        // order is later overridden by the sort.
        val byCode = LinkedHashMap<String, MutableList<GoxApiNode>>()
        nodes.forEach { node ->
            val code = node.parentName.lowercase()
            byCode.getOrPut(code) { mutableListOf() }.add(node)
        }
        return byCode
                .map { (code, list) ->
                    val name = list.firstOrNull()?.getDisplayNameFromCountry() ?: code.uppercase()
                    // Sắp xếp node trong nhóm theo tên thành phố.
                    val sortedList = list.sortedBy { it.getDisplayCityName().lowercase() }
                    // Chỉ tab NODES1: nhóm có node pinned thì được ghim.
                    val pinned =
                            page == LocationNodeTab.NODES1 &&
                                    list.any { it.pinned }
                    CountryGroup(code, name, sortedList, pinned)
                }
                // Nhóm pinned lên đầu, còn lại theo A–Z.
                .sortedWith(
                        compareBy(
                                { !it.pinned },
                                { it.countryName.lowercase() }
                        )
                )
    }

    /**
     * These numbers are the contract with onCreateViewHolder; type 4 is handled there by its else
     * branch.
     */
    override fun getItemViewType(position: Int): Int =
            when (rows[position]) {
                is RowItem.CurrentNode -> 1
                RowItem.AutoLocation -> 2
                is RowItem.Country -> 3
                is RowItem.ChildNode -> 4
                RowItem.Empty -> 5
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // The header reuses the country layout, with fixed icon and texts.
            1 -> CurrentViewHolder(ItemLocationCountryBinding.inflate(inflater, parent, false))
            2 -> AutoViewHolder(ItemLocationNodeBinding.inflate(inflater, parent, false))
            3 -> CountryViewHolder(ItemLocationCountryBinding.inflate(inflater, parent, false))
            5 -> EmptyViewHolder(parent)
            else -> NodeViewHolder(ItemLocationNodeBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts are safe only while view types and holders stay paired as above.
        when (val row = rows[position]) {
            is RowItem.CurrentNode -> (holder as CurrentViewHolder).bind(row.node, row.expanded)
            RowItem.AutoLocation -> (holder as AutoViewHolder).bind()
            is RowItem.Country -> (holder as CountryViewHolder).bind(row.group, row.expanded)
            is RowItem.ChildNode -> (holder as NodeViewHolder).bind(row.node)
            RowItem.Empty -> (holder as EmptyViewHolder).bind()
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Built in code rather than inflated, so it needs no layout file.
     */
    private class EmptyViewHolder(view: TextView) : RecyclerView.ViewHolder(view) {
        fun bind() = (itemView as TextView).setText(R.string.server_empty)

        companion object {
            // The companion invoke lets EmptyViewHolder(parent) build the TextView first and then
            // call the primary constructor.
            operator fun invoke(parent: ViewGroup): EmptyViewHolder {
                val pad = parent.resources.getDimensionPixelSize(GoxApiCoreR.dimen.dp_20)
                val view =
                        AppCompatTextView(parent.context).apply {
                            // Explicit RecyclerView layout params are needed because the view is
                            // not inflated against the parent.
                            layoutParams =
                                    RecyclerView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                            gravity = Gravity.CENTER
                            setPadding(pad, pad, pad, pad)
                            setTextColor(ContextCompat.getColor(context, R.color.color_grey))
                            textSize = 14f
                        }
                return EmptyViewHolder(view)
            }
        }
    }

    /**
     * Inner class so its click listener can flip isDefaultExpanded and call rebuildRows.
     */
    private inner class CurrentViewHolder(private val binding: ItemLocationCountryBinding) :
            RecyclerView.ViewHolder(binding.root) {
        fun bind(node: GoxApiNode?, expanded: Boolean) {
            val context = binding.root.context
            binding.ivFlag.setImageResource(R.drawable.ic_server_logo)
            binding.tvTitle.text = context.getString(R.string.defaults)
            binding.tvSubtitle.text = context.getString(R.string.locations)
            // The active badge shows only when no current node was submitted.
            binding.tvBadge.visibility = if (node == null) View.VISIBLE else View.GONE
            binding.tvBadge.text = context.getString(R.string.active)
            binding.ivArrow.visibility = View.VISIBLE
            binding.ivArrow.rotation = if (expanded) 180f else 0f
            if (node != null) {
                GoxApiClickNode.bind(binding.root, node)
            } else {
                // Holders are recycled, so clearing the tag stops a view from keeping a value set
                // under this key by an earlier bind.
                binding.root.setTag(GoxApiCoreR.id.gox_click_node, null)
            }

            // Flipping and rebuilding adds or removes the AutoLocation row and turns the arrow.
            binding.root.setOnClickListener {
                isDefaultExpanded = !isDefaultExpanded
                rebuildRows()
            }
        }
    }

    private inner class AutoViewHolder(private val binding: ItemLocationNodeBinding) :
            RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            binding.ivFlag.setImageResource(R.mipmap.ic_launcher_round)
            binding.tvNodeName.text = binding.root.context.getString(R.string.server_auto)
            // The node layout is shared with child rows, so views unused here are hidden on every
            // bind.
            binding.tvBadge.visibility = View.GONE
            binding.ivStatus.visibility = View.GONE
            binding.ivFavorite.visibility = View.GONE
            binding.tvDelay.visibility = View.GONE

            // Recomputed from NodeDelayStore on each bind, so the shown id follows the latest
            // delays after a rebuild.
            val autoNode = autoNode()
            if (autoNode != null) {
                bindServerId(binding, autoNode.id)
                GoxApiClickNode.bind(binding.root, autoNode)
            } else {
                binding.tvServerId.visibility = View.GONE
                binding.root.setTag(GoxApiCoreR.id.gox_click_node, null)
            }

            // Does nothing when no callback was passed to the constructor.
            binding.root.setOnClickListener { onAutoLocationClick?.invoke() }
        }
    }

    private inner class CountryViewHolder(private val binding: ItemLocationCountryBinding) :
            RecyclerView.ViewHolder(binding.root) {

        fun bind(group: CountryGroup, expanded: Boolean) {
            val context = binding.root.context
            val active = group.nodes.any { showsActive(it) }

            binding.ivFlag.setImageResource(GoxApiWorld.getFlagOf(group.countryCode))
            binding.tvTitle.text = group.countryName
            binding.tvSubtitle.text = context.getString(R.string.location_count, group.nodes.size)
            // The badge shows only on a collapsed country that holds the active node, since
            // expanded children show their own badge.
            binding.tvBadge.visibility = if (active && !expanded) View.VISIBLE else View.GONE
            binding.tvBadge.text = context.getString(R.string.active)
            binding.ivArrow.visibility = View.VISIBLE
            binding.ivArrow.rotation = if (expanded) 180f else 0f

            // The listener uses the expanded value from this bind. Each rebuild rebinds every row,
            // so that value is refreshed after each toggle.
            binding.root.setOnClickListener {
                if (expanded) {
                    expandedCountries.remove(group.countryCode)
                } else {
                    expandedCountries.add(group.countryCode)
                }
                rebuildRows()
            }
        }
    }

    /** ID server chỉ hiện khi app ở chế độ debuggable. */
    private fun bindServerId(binding: ItemLocationNodeBinding, serverId: Int) {
        val context = binding.root.context
        // Outside debuggable builds, the id view is always hidden.
        if (!isDebuggable(context)) {
            binding.tvServerId.visibility = View.GONE
            return
        }
        binding.tvServerId.visibility = View.VISIBLE
        binding.tvServerId.text =
                if (serverId > 0) serverId.toString()
                else binding.root.context.getString(R.string.result_delay_unknown)
    }

    /**
     * Infix and binds tighter than !=, so this tests the flag bit in applicationInfo.flags.
     */
    private fun isDebuggable(context: Context): Boolean =
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Node có độ trễ đo được nhỏ nhất; nếu không có thì node có delay nhỏ nhất. */
    private fun autoNode(): GoxApiNode? {
        // Only stored delays in 1..5999 count. Example: A=120, B=0, C=8000 gives A. With none
        // valid, it falls back to the node with the smallest delay field, and an empty list gives
        // null.
        val measured =
                nodes.mapNotNull { node ->
                    val delay = NodeDelayStore.get(node) ?: return@mapNotNull null
                    if (delay !in 1L..5999L) return@mapNotNull null
                    node to delay
                }
        return measured.minByOrNull { it.second }?.first ?: nodes.minByOrNull { it.delay }
    }

    private inner class NodeViewHolder(private val binding: ItemLocationNodeBinding) :
            RecyclerView.ViewHolder(binding.root) {

        fun bind(node: GoxApiNode) {
            // The flag is looked up from parentName as given, while country rows pass the
            // lowercased code.
            binding.ivFlag.setImageResource(GoxApiWorld.getFlagOf(node.parentName))
            binding.tvNodeName.text = node.getListDisplayName()
            binding.tvBadge.visibility =
                    if (showsActive(node)) View.VISIBLE else View.GONE
            bindServerId(binding, node.id)
            binding.ivStatus.visibility = View.GONE
            binding.ivFavorite.visibility = View.GONE
            bindDelay(node)
            GoxApiClickNode.bind(binding.root, node)
            binding.root.setOnClickListener { onNodeClick(node) }
        }

        private fun bindDelay(node: GoxApiNode) {
            val delay = NodeDelayStore.get(node)
            val context = binding.root.context
            when {
                // null hides the label. 1..5999 shows milliseconds in the ok colour, and anything
                // else, including 0 and negatives, shows the timeout text in red.
                delay == null -> binding.tvDelay.visibility = View.GONE
                delay in 1L..5999L -> {
                    binding.tvDelay.visibility = View.VISIBLE
                    binding.tvDelay.text = context.getString(R.string.result_delay_ms, delay)
                    binding.tvDelay.setTextColor(
                            ContextCompat.getColor(context, R.color.colorDelayOk)
                    )
                }
                else -> {
                    binding.tvDelay.visibility = View.VISIBLE
                    binding.tvDelay.setText(R.string.result_delay_timeout)
                    binding.tvDelay.setTextColor(
                            ContextCompat.getColor(context, R.color.colorRed)
                    )
                }
            }
        }
    }

    /** Tên hiển thị của node trong danh sách: HQ dùng tên thành phố; node khác dùng nguyên tên. */
    private fun GoxApiNode.getListDisplayName(): String {
        // Example: parentName "high quality" and name "X-Tokyo" give "Tokyo". A name without "-"
        // is kept whole because the missing-delimiter value is the name itself.
        if (!parentName.equals("High Quality", ignoreCase = true)) return name
        return name.substringAfter("-", name).trim().ifBlank { name }
    }

    /** Lấy phần sau dấu "-" làm tên hiển thị city của node. */
    private fun GoxApiNode.getDisplayCityName(): String {
        // Example: "US-New York" gives "New York", while "US-" trims to blank and so returns
        // "US-".
        return name.substringAfter("-", name).trim().ifBlank { name }
    }

    private fun GoxApiNode.getDisplayNameFromCountry(): String {
        // The part before the first "-" is lowercased and used to look up a string resource named
        // country_name_ plus that code.
        val parts = name.split("-")
        val code = (parts.firstOrNull() ?: "").lowercase()

        var strId = 0
        try {
            // getIdentifier returns 0 for an unknown name, and any thrown error is swallowed,
            // leaving strId at 0.
            strId = GoxApiCoreApp.instance.resources.getIdentifier("country_name_$code", "string", GoxApiCoreApp.instance.packageName)
        } catch(t: Throwable) {}

        if (strId != 0) {
            return GoxApiCoreApp.instance.getString(strId)
        }

        // Without a resource, this returns the prefix in its original case, or the uppercased code
        // if the prefix is blank.
        return parts.firstOrNull()?.ifBlank { code.uppercase() } ?: code.uppercase()
    }
}
