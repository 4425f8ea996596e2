/*
 * Holds process-wide ad state and helpers. CheckUpdateActivity fills banner_id and instrial_id
 * from the backend, and bannerAds and fullScreenAd read those ids when they build ads, so they
 * must run after that response. Every ad gets an adListner, which tries to show the interstitial
 * on load and posts load failures to the backend through reportAdError. mInterstitialAd is the
 * single shared interstitial that each fullScreenAd call replaces.
 */
package com.ae.apps.sticker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import android.widget.RelativeLayout
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

object Glob {

     /**
      * Starts empty and is filled from the backend "banner" field.
      */
     var banner_id: String = ""
     @JvmField
     var instrial_id: String = ""
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks every network, not only the active one, and returns true as soon as any is
        // CONNECTED; a null array or no connected network gives false.
        val info = connectivityManager.allNetworkInfo
        if (info != null) {
            for (count in 0 until info.size) {
                Log.w("INTERNET:", count.toString())
                if (info[count].state == NetworkInfo.State.CONNECTED) {
                    Log.w("INTERNET:", "connected!")
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun bannerAds(context: Context, relativeLayout: RelativeLayout) {

        val mAdView = AdView(context)
        mAdView.adSize = AdSize.BANNER
        // Reads banner_id at call time, so a banner built before the backend reply uses the empty
        // initial id.
        mAdView.adUnitId=banner_id

        val adRequest =
            AdRequest.Builder().addTestDevice("41257DC4DF1C78215FADD356E5064365")    .build()
        mAdView.loadAd(adRequest)
        // The listener is attached after loadAd is called.
        mAdView.adListener= adListner(context, "Banner")
        relativeLayout.addView(mAdView)
    }

    @JvmStatic
    fun fullScreenAd(context: Context?) {

        // Replaces any previous interstitial, so showInterstitial only ever sees the latest one.
        mInterstitialAd = InterstitialAd(context)
     mInterstitialAd!!.adUnitId= instrial_id

        val adRequest =
            AdRequest.Builder().addTestDevice("41257DC4DF1C78215FADD356E5064365").build()
        mInterstitialAd!!.loadAd(adRequest)
        mInterstitialAd!!.setAdListener(adListner(context!!, "Interstitial"))
    }

    /**
     * Shared between fullScreenAd, which creates it, and showInterstitial, which shows it.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Does nothing until fullScreenAd has created an ad and it has finished loading.
     */
    fun showInterstitial() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
            }}
    }
    // Reports an ad loading failure for this package to the backend.
    @JvmStatic
    fun reportAdError(context: Context, error: String) {
    // Sends PkgName and PkgError as form fields to the /PkgError path on the same configurable
    // server; the response is only logged.
    val stringRequest = object : StringRequest(Request.Method.POST, System.getProperty("sticker.server", "http://203.0.113.10:41250") + "/PkgError",
        Response.Listener { response ->
            Log.d("Response", response)
        }, Response.ErrorListener { error -> Log.d("Error.Response", "$error")

        }) {
        // Each report's own lists: reports build their params on several threads.
        internal var arrayList: ArrayList<String>? = null
        internal var arrayList2: ArrayList<String>? = null

        override fun getParams(): Map<String, String> {
            arrayList = ArrayList()
            arrayList2 = ArrayList()
            arrayList!!.add("PkgName");
            arrayList2!!.add(context.packageName);
            arrayList!!.add("PkgError");
            arrayList2!!.add(error);

            val params = HashMap<String, String>()
            for (count in 0 until arrayList!!.size) {
                try {
                    params.put(arrayList!!.get(count), arrayList2!!.get(count))
                } catch (e: Exception) {
                }

            }
            return params
        }
    }
    // Creates a new Volley queue on every report rather than reusing one.
    val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    requestQueue.add(stringRequest)
}




    /**
     * One listener per ad, carrying the context for error reports and a type label for the
     * message.
     */
    class adListner(var context: Context, var adType:String) : AdListener() {
        override fun onAdLoaded() {
            // Runs for banner loads as well, so whenever any ad with this listener loads, an
            // already-loaded interstitial is shown.
            showInterstitial()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            // For example, a banner failing with code 3 reports "Fail to load Banner Ad Error
            // Code: 3".
            reportAdError(context, "Fail to load "+adType+" Ad Error Code: "+ errorCode)
        }

    }

}
