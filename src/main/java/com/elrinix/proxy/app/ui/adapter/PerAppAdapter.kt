/*
 * Fills a RecyclerView with one row per PerAppItem, showing its icon, label and a check mark. The
 * adapter keeps no selection of its own. Each bind asks isSelected for the row's package, and a
 * tap only reports the package to onToggle. The caller then calls refreshItem so that row is
 * rebound with the new state, or submit to replace the whole list.
 */
package com.elrinix.proxy.app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ItemPerAppBinding

class PerAppAdapter(
    private val isSelected: (String) -> Boolean,
    private val onToggle: (String) -> Unit
) : RecyclerView.Adapter<PerAppAdapter.AppHolder>() {

    private var items: List<PerAppItem> = emptyList()

    fun submit(items: List<PerAppItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Redraws only the first row whose packageName matches. An unknown package is ignored.
     */
    fun refreshItem(packageName: String) {
        val position = items.indexOfFirst { it.packageName == packageName }
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppHolder {
        val binding = ItemPerAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AppHolder(binding)
    }

    override fun onBindViewHolder(holder: AppHolder, position: Int) {
        // The divider shows under every row except the last. For example, with 3 items, rows 0 and
        // 1 get it and row 2 does not.
        holder.bind(items[position], position < items.lastIndex)
    }

    override fun getItemCount(): Int = items.size

    inner class AppHolder(
        private val binding: ItemPerAppBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PerAppItem, showDivider: Boolean) {
            val selected = isSelected(item.packageName)
            val context = binding.root.context

            binding.ivIcon.setImageDrawable(item.icon)
            binding.tvName.text = item.label
            binding.tvName.setTextColor(ContextCompat.getColor(
                context,
                if (selected) R.color.colorAccent else R.color.colorDark
            ))

            binding.layoutCheck.isSelected = selected
            binding.ivCheck.visibility = if (selected) android.view.View.VISIBLE else android.view.View.GONE

            // INVISIBLE rather than GONE keeps the last row the same height as the others.
            binding.divider.visibility = if (showDivider) android.view.View.VISIBLE else android.view.View.INVISIBLE

            binding.root.setOnClickListener {
                onToggle(item.packageName)
            }
        }
    }
}
