/*
 * Builds each map page as a WebView in code, choosing the map file from the position that
 * newInstance stores in the fragment's arguments. JavaScript is on and an SvgInterface object is
 * registered under JS_INTERFACE, so the loaded page's scripts can call into the app. The page
 * count is the size of MapContent.ITEMS, so every position below it indexes a map.
 */
package com.mivalix.trainsity.singapore.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.mivalix.trainsity.singapore.map.MapContent

/**
 * One page of the map pager: shows the map file of [MapContent.ITEMS] at its position in a WebView,
 * whose station shapes call [SvgInterface.onStationClick].
 */
class SVGMapFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the fragment was made without newInstance.
        val position = requireArguments().getInt(ARG_POSITION)
        val webView = WebView(requireActivity())
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = true
        webView.addJavascriptInterface(SvgInterface(requireActivity()), JS_INTERFACE)
        webView.loadUrl(ASSET_URL + MapContent.ITEMS[position].svgFile)
        return webView
    }

    companion object {
        private const val ARG_POSITION = "position"
        private const val ASSET_URL = "file:///android_asset/"
        const val JS_INTERFACE = "SvgInterface"

        val gMapCount: Int
            get() = MapContent.ITEMS.size

        fun newInstance(position: Int) = SVGMapFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }
    }
}
