/*
 * Binds a two-action dialog layout whose LinearLayout root holds TextViews named tvNotNow and
 * tvBuy. The inflate overloads pass the inflated root to bind, which finds both views once.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class SmDialogBuyAdfreeBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvNotNow: TextView,
    @JvmField val tvBuy: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SmDialogBuyAdfreeBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SmDialogBuyAdfreeBinding {
            val root = inflater.inflate(R.layout.sm_dialog_buy_adfree, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): SmDialogBuyAdfreeBinding = SmDialogBuyAdfreeBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvNotNow)!!,
            rootView.findViewById(R.id.tvBuy)!!
        )
    }
}
