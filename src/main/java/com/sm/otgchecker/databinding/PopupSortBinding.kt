/*
 * Binds a sort popup made of five RadioButtons under a LinearLayout root: three named for name,
 * size and time, and two named forward and reverse. inflate and bind resolve them once so a caller
 * can read or set their checked state through the fields.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class PopupSortBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val rbName: RadioButton,
    @JvmField val rbSize: RadioButton,
    @JvmField val rbTime: RadioButton,
    @JvmField val rbForward: RadioButton,
    @JvmField val rbReverse: RadioButton
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PopupSortBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PopupSortBinding {
            val root = inflater.inflate(R.layout.popup_sort, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): PopupSortBinding = PopupSortBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.rbName)!!,
            rootView.findViewById(R.id.rbSize)!!,
            rootView.findViewById(R.id.rbTime)!!,
            rootView.findViewById(R.id.rbForward)!!,
            rootView.findViewById(R.id.rbReverse)!!
        )
    }
}
