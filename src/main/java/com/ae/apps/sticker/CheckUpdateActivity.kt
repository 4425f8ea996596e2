/*
 * Serves as a full-screen start screen that runs a two-step startup chain. First it posts the
 * package name to a backend and stores the returned ad unit ids in Glob. Then, whether that
 * request succeeds or fails, a background task reads the published version from the store listing.
 * onPostExecute compares that version with the installed versionName read in onCreate. It then
 * either shows a non-cancelable update dialog or moves on to EntryActivity. The activity finishes
 * itself whenever it stops, so it never stays in the back stack.
 */
package com.ae.apps.sticker

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.IOException

class CheckUpdateActivity : AppCompatActivity() {
    /**
     * Parallel key and value lists that getParams rebuilds on each call and zips into the POST
     * form, one key per matching index.
     */
    internal var arrayList: ArrayList<String>? = null
    internal var arrayList2: ArrayList<String>? = null
    /**
     * Installed versionName; it stays null if the package lookup fails, and the comparison in
     * onPostExecute then treats it as an empty version.
     */
    private var runningVersion: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_check_update)
        supportActionBar!!.hide()
        try {
            runningVersion = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }


        // Starts the startup chain; the version check only begins from this request's callbacks.
        getAdsID()

    }

    private fun getAdsID() {
        // The base URL comes from the sticker.server system property, falling back to the built-in
        // default.
        val stringRequest = object : StringRequest(Request.Method.POST, System.getProperty("sticker.server", "http://203.0.113.10:41250") + "/Applist",
            Response.Listener { response ->
                Log.d("Response", response)
                try {
                    val msg = JSONArray(response)
                    for (count in 0 until msg.length()) {
                        val jsonObject: JSONObject = msg.getJSONObject(count)
                        // Every array entry overwrites both ids, so the last object in the
                        // response decides the values Glob keeps.
                        Glob.banner_id = jsonObject.getString("banner");
                        Glob.instrial_id = jsonObject.getString("popUp");


                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs after a parse failure too, since the catch above only logs.
                GetLatestVersion().execute()
            }, Response.ErrorListener { error -> Log.d("Error.Response", "$error")
                // A network or server error still moves on to the version check, so startup never
                // stalls on the ad-id request.
                GetLatestVersion().execute()
            }) {

            override fun getParams(): Map<String, String> {
                arrayList = ArrayList()
                arrayList2 = ArrayList()
                arrayList!!.add("PkgName");
                arrayList2!!.add(packageName);


                val params = HashMap<String, String>()
                for (count in 0 until arrayList!!.size) {
                    try {
                        // A size mismatch between the two lists throws here and only drops that
                        // pair; with one key each, the form is just PkgName mapped to the package
                        // name.
                        params.put(arrayList!!.get(count), arrayList2!!.get(count))
                    } catch (e: Exception) {
                    }

                }
                return params
            }
        }
        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)


    }

    /**
     * Finishing on stop means that opening the store from the update dialog, or any move to the
     * background, ends this screen.
     */
    override fun onStop() {
        finish()
        super.onStop()
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }


    // Reads the published version from the Play Store page and compares it with the installed one.
    @SuppressLint("StaticFieldLeak")
    inner class GetLatestVersion : AsyncTask<Void, String, String>() {

        override fun doInBackground(vararg voids: Void?): String? {
            var playStoreVersion: String? = null
            try {
                // hl=en requests the English page, so the literal "Current Version" label searched
                // below can match; the fetch waits at most 30000 ms.
                val document: Document? = Jsoup.connect(System.getProperty("sticker.store", "https://play.google.com") + "/store/apps/details?id=" + packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com").get()
                if (document != null) {
                    val element = document.getElementsContainingOwnText("Current Version")

                    // If several siblings exist, each one overwrites playStoreVersion, so the text
                    // of the last sibling is kept.
                    for (ele: Element in element) {
                        if (ele.siblingElements() != null) {
                            val sibElemets = ele.siblingElements()
                            for (sibElemet: Element in sibElemets) {
                                playStoreVersion = sibElemet.text()

                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Null when the fetch throws an IOException or no element carries the label;
            // onPostExecute then skips the comparison.
            return playStoreVersion
        }

        override fun onPostExecute(onlineVersion: String?) {
            super.onPostExecute(onlineVersion)
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                // Splits on dots, turns non-numeric parts into 0 and drops trailing zeros, so
                // "1.2.0" becomes [1, 2]. A null or empty version becomes [].
                val parts = { v: String? -> v.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }.dropLastWhile { it == 0 } }
                val ver1 = parts(runningVersion)
                val ver2 = parts(onlineVersion)
                // Uses the first non-zero difference of matching parts, else the length
                // difference. For [1, 2] vs [1, 10] that is 2 - 10 = -8, and for [1, 2] vs [1, 2,
                // 1] it is 2 - 3 = -1. Only a negative result, meaning the installed version is
                // older, shows the dialog.
                if ((ver1.zip(ver2).map { it.first - it.second }.firstOrNull { it != 0 } ?: ver1.size - ver2.size) < 0) {
                    var promptsView = layoutInflater.inflate(R.layout.force_update, null)

                    val btnyes: Button = promptsView.findViewById<View>(R.id.btnyes) as Button
                    val btnno: Button = promptsView.findViewById<View>(R.id.btnno) as Button

                    val alertDialogBuilderUserInput: AlertDialog.Builder =
                        AlertDialog.Builder(this@CheckUpdateActivity)
                    alertDialogBuilderUserInput.setView(promptsView)
                    alertDialogBuilderUserInput
                        .setCancelable(false)
                    val dialog: AlertDialog = alertDialogBuilderUserInput.create()
                    dialog.show()
                    // Dismissing leaves the user on this screen without starting EntryActivity.
                    btnno.setOnClickListener {
                        dialog.dismiss()
                    }
                    btnyes.setOnClickListener {
                        dialog.dismiss()
                        // The market: scheme opens this package's listing in the store app.
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + this@CheckUpdateActivity.packageName)
                            )
                        ) }
                } else {
                    // Finishing after the launch keeps back navigation from returning to this
                    // screen.
                    val intent = Intent(this@CheckUpdateActivity, EntryActivity::class.java)
                    startActivity(intent)
                    finish()

                }

            } else {
                val intent = Intent(this@CheckUpdateActivity, EntryActivity::class.java)
                startActivity(intent)
                finish()
            }
            Log.d("update", "Current version " + runningVersion + "playstore version " + onlineVersion)
        }
    }





}
