/*
 * Binds a layout holding a toolbar and a WebView under a LinearLayout root. inflate creates the
 * tree and bind resolves both children once, so callers reuse the same WebView instance for as
 * long as the binding lives.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class CommanActivityWebviewAllBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val toolbar: LayoutToolbarBinding,
    @JvmField val webView: WebView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CommanActivityWebviewAllBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CommanActivityWebviewAllBinding {
            val root = inflater.inflate(R.layout.comman_activity_webview_all, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): CommanActivityWebviewAllBinding = CommanActivityWebviewAllBinding(
            rootView as LinearLayout,
            LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar)!!),
            rootView.findViewById(R.id.webView)!!
        )
    }
}
