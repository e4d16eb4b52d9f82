/*
 * Applies a station picked in the spinner to ConfirmRealLineActivity: it stores siteId and
 * siteName, shows the name in tv_qi, then updates the start marker and bus position, which run
 * after the new station is stored.
 */
package com.syvalia.user.ui.realtime

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.syvalia.user.R
import com.syvalia.user.network.entity.SitePoint

/**
 * A station picked in the sp_start spinner becomes the boarding station.
 */
class StartStationSelectedListener(val activity: ConfirmRealLineActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null parent or item returns without changing anything.
        val site = parent?.getItemAtPosition(position) as SitePoint? ?: return
        activity.siteId = site.id
        activity.siteName = site.siteName
        activity.findViewById<TextView>(R.id.tv_qi).text = site.siteName
        activity.addStartStationMarker()
        activity.getBusPosition()
    }

    /**
     * Clearing the selection keeps the last stored station.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
