/*
 * Lists GoxApiNode entries as rows with a flag, a display name and a delay, and forwards a tapped
 * node to onNodeClick. The adapter never sorts, so the "fastest" badge goes to whatever node the
 * caller puts first. Even then, it shows only when that node's delay is in the accepted range.
 * submit replaces the whole list and redraws every row.
 */
package com.elrinix.proxy.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elrinix.linkapi.api.analytics.GoxApiClickNode
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ItemRetryNodeBinding

class RetryNodeAdapter(
    private val onNodeClick: (GoxApiNode) -> Unit
) : RecyclerView.Adapter<RetryNodeAdapter.NodeViewHolder>() {

    private var nodes: List<GoxApiNode> = emptyList()

    fun submit(nodes: List<GoxApiNode>) {
        this.nodes = nodes
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
        val binding = ItemRetryNodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NodeViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
        val node = nodes[position]
        // Only position 0 can carry the badge. If the first node has an unknown delay, no row is
        // badged, even if a later row has a valid delay.
        val showBadge = position == 0 && hasValidDelay(node)
        holder.bind(node, showBadge)
    }

    override fun getItemCount(): Int = nodes.size

    /**
     * The range is inclusive, 1 to 5999. A delay of 0, a negative delay or 6000 counts as unknown.
     * bindDelay repeats this range, so change both together.
     */
    private fun hasValidDelay(node: GoxApiNode): Boolean =
        node.delay in 1L..5999L

    inner class NodeViewHolder(
        private val binding: ItemRetryNodeBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(node: GoxApiNode, fastest: Boolean) {
            val context = binding.root.context

            binding.ivFlag.setImageResource(GoxApiWorld.getFlagOf(node.parentName))
            binding.tvNodeName.text = node.getDisplayName(context)
            binding.tvFastest.visibility = if (fastest) View.VISIBLE else View.GONE

            bindDelay(node.delay)
            // The same node is handed to GoxApiClickNode.bind with the row's root view on every
            // bind, so a recycled view is re-associated with its new node.
            GoxApiClickNode.bind(binding.root, node)

            binding.root.setOnClickListener {
                onNodeClick(node)
            }
        }

        private fun bindDelay(delay: Long) {
            val context = binding.root.context
            // A delay inside the range is shown as milliseconds in the accent color. Any other
            // value shows the unknown-delay text in grey.
            if (delay in 1L..5999L) {
                binding.tvNodeDelay.text = context.getString(R.string.result_delay_ms, delay)
                binding.tvNodeDelay.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                binding.tvNodeDelay.setText(R.string.result_delay_unknown)
                binding.tvNodeDelay.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
            }
        }
    }
}
