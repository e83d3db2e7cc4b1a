/*
 * Binds a two-action dialog layout whose LinearLayout root holds TextViews named tvLater and
 * tvRateNow. Instances come only from inflate or bind, because the constructor is private.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class SmDialogForRateUsBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvLater: TextView,
    @JvmField val tvRateNow: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Delegates with a null parent and no attachment, so the root's layout_ attributes have no
         * parent for LayoutParams.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SmDialogForRateUsBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SmDialogForRateUsBinding {
            val root = inflater.inflate(R.layout.sm_dialog_for_rate_us, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): SmDialogForRateUsBinding = SmDialogForRateUsBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvLater)!!,
            rootView.findViewById(R.id.tvRateNow)!!
        )
    }
}
