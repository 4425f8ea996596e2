/*
 * Shows the entry screen and, only when Glob reports a network, hands the banner container to
 * Glob.bannerAds and then calls Glob.fullScreenAd.
 */
package com.ae.apps.sticker

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout

class EntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry)
        if (Glob.isNetworkAvailable(this)) {
            Glob.bannerAds(this, findViewById<View>(R.id.banner) as RelativeLayout)
            Glob.fullScreenAd(this)
        }
    }
}
