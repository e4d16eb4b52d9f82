/*
 * Adapter for one item layout plus an optional header at adapter position 0. Adapter positions are
 * shifted by headerCount() before they reach onBind or the click listener. Under a
 * GridLayoutManager the header spans all columns.
 */
package cn.sinata.xldutils.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sinata.xldutils.adapter.util.ViewHolder

/**
 * 单一布局的列表adapter，可加一个头部；onBind和点击回调的position都是数据列表的下标
 */
abstract class HFRecyclerAdapter<T>(val mData: ArrayList<T>, private val layoutId: Int) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Set when the adapter is attached or when a holder is created. Reading it earlier throws.
     */
    lateinit var context: Context
    private var headerView: View? = null
    private var onItemClickListener: ((View?, Int) -> Unit)? = null

    abstract fun onBind(holder: ViewHolder, position: Int, data: T)

    fun setHeaderView(view: View) {
        headerView = view
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (View?, Int) -> Unit) {
        onItemClickListener = listener
    }

    private fun headerCount() = if (headerView == null) 0 else 1

    override fun getItemCount(): Int = mData.size + headerCount()

    override fun getItemViewType(position: Int): Int = if (position < headerCount()) TYPE_HEADER else TYPE_ITEM

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The header takes the full row, and every item takes one span.
                override fun getSpanSize(position: Int): Int =
                        if (getItemViewType(position) == TYPE_HEADER) manager.spanCount else 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        if (viewType == TYPE_HEADER) {
            val header = headerView!!
            (header.parent as? ViewGroup)?.removeView(header)
            return ViewHolder(header)
        }
        val holder = ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
        holder.itemView.setOnClickListener { v ->
            val position = holder.adapterPosition - headerCount()
            if (position in 0 until mData.size) {
                onItemClickListener?.invoke(v, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_HEADER) return
        // Same shift as the click listener: the index is the position minus one when a header
        // exists.
        val index = position - headerCount()
        onBind(holder, index, mData[index])
    }

    companion object {
        private const val TYPE_HEADER = -100
        private const val TYPE_ITEM = 0
    }
}
