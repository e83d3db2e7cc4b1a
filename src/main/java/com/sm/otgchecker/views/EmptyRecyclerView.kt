package com.sm.otgchecker.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its empty view, with the title, description and icon last given,
 * whenever its adapter holds no item, and hides it while a listing is still loading.
 */
class EmptyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var isLoading = false

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    fun setEmptyView(view: View) {
        emptyView = view
        checkIfEmpty()
    }

    fun setEmptyData(title: String, description: String, isLoading: Boolean) =
        setEmptyData(title, description, 0, isLoading)

    /**
     * checkNow = false only stores the texts, for the next time the list runs empty (a search that
     * finds nothing).
     */
    fun setEmptyData(title: String, description: String, icon: Int, isLoading: Boolean, checkNow: Boolean = true) {
        this.isLoading = isLoading
        (emptyView as? TextView)?.apply {
            text = if (description.isEmpty()) title else "$title\n$description"
            setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        }
        if (checkNow) checkIfEmpty()
    }

    private fun checkIfEmpty() {
        val view = emptyView ?: return
        val empty = (adapter?.itemCount ?: 0) == 0
        view.visibility = if (empty && !isLoading) View.VISIBLE else View.GONE
    }
}
