/*
 * Robolectric tests that run the app's two screens against a local HTTP server built from a data
 * string. ServerTest writes that data to a temporary file, starts the server on a free port,
 * points both system properties at it and stops it after each test. Its waitFor drives the main
 * looper so that posted work and server answers can arrive. CheckUpdateActivityTest launches the
 * update check with Glob's ids cleared and checks where it leads. EntryActivityTest sets the ids
 * itself and checks the ads and the error reports.
 */
package com.ae.apps.sticker

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.Button
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.Server
import java.nio.file.Files

/** The replacement server on [data] (lines as in stubs/apps.txt), with both settings pointing at it. */
abstract class ServerTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set by serve; every test here calls serve before stopServer runs.
     */
    lateinit var server: Server

    @After
    fun stopServer() = server.http.stop(0)

    fun serve(data: String) {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the URL.
        server = Server(0, Files.writeString(folder.newFile().toPath(), data))
        System.setProperty("sticker.server", "http://127.0.0.1:${server.http.address.port}")
        // Both properties name the same server, because it answers the app list, the error reports
        // and the store page alike.
        System.setProperty("sticker.store", System.getProperty("sticker.server"))
    }

    /** Runs the main looper until [value] gives something. */
    fun <T> waitFor(value: () -> T?): T {
        // 400 rounds of 50 ms give the 20 s limit in the message; idling first runs the callbacks
        // already posted to the main thread before value is checked.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing came in 20 s")
    }
}

@RunWith(RobolectricTestRunner::class)
class CheckUpdateActivityTest : ServerTest() {
    private fun launch(data: String): CheckUpdateActivity {
        serve(data)
        // Cleared first because Glob's ids are static, so a test can only see that the activity
        // filled them if they start empty.
        Glob.banner_id = ""
        Glob.instrial_id = ""
        return Robolectric.buildActivity(CheckUpdateActivity::class.java).setup().get()
    }

    @Test
    fun sameStoreVersionTakesIdsAndOpensEntryScreen() {
        val activity = launch("com.ae.apps.sticker banner-1 popup-1 1.0")
        // A store version of 1.0 is expected to count as not newer, so the entry screen follows
        // and this screen finishes.
        assertEquals(EntryActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("banner-1 popup-1", Glob.banner_id + " " + Glob.instrial_id)
    }

    @Test
    fun newerStoreVersionAsksToUpdate() {
        val activity = launch("com.ae.apps.sticker banner-1 popup-1 1.1")
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        // Back must leave the dialog up, so the dialog cannot be cancelled that way.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // Yes is expected to open the store listing for this package and close the dialog.
        dialog.findViewById<Button>(R.id.btnyes)!!.performClick()
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.ae.apps.sticker", market.action + " " + market.dataString)
        assertFalse(dialog.isShowing)

        // Shown again to try the other button on the same dialog; no starts nothing and leaves the
        // screen open.
        dialog.show()
        dialog.findViewById<Button>(R.id.btnno)!!.performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun answerThatIsNotJsonStillComparesVersionsOfSeveralParts() {
        serve("com.ae.apps.sticker banner-1 popup-1 1.0.1")
        // Any path the app appends after this lands in the query, so the /PkgError handler answers
        // ok rather than a JSON list. The store page still gives 1.0.1, which must rank above 1.0
        // for the dialog to appear.
        System.setProperty("sticker.server", System.getProperty("sticker.store") + "/PkgError?") // answers "ok"
        Robolectric.buildActivity(CheckUpdateActivity::class.java).setup()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() }
    }

    @Test
    fun unknownPackageKeepsIdsEmptyAndStillOpensEntryScreen() {
        // The data has no line for this package, so the server answers an empty list and a 404
        // store page.
        val activity = launch("com.ae.apps.other banner-1 popup-1 9.0")
        assertEquals(EntryActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertEquals("", Glob.banner_id + Glob.instrial_id)
    }
}

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest : ServerTest() {
    private fun open(bannerId: String, popUpId: String): RelativeLayout {
        // With empty data no app is known, but error reports are still collected.
        serve("")
        Glob.banner_id = bannerId
        Glob.instrial_id = popUpId
        val activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        // Runs the ad loads posted to the main thread, so their listeners fire before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.banner)!!
    }

    @Test
    fun showsBannerAndInterstitialOnceLoaded() {
        assertEquals("banner-1", (open("banner-1", "popup-1").getChildAt(0) as AdView).adUnitId)
        assertEquals(listOf("Interstitial popup-1 shown"), ShadowLog.getLogsForTag("Ads").map { it.msg })
    }

    @Test
    fun addsNoAdWithoutConnectedNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marking every network disconnected makes isNetworkAvailable false, so no ad view is
        // added and nothing is logged.
        connectivity.allNetworkInfo.forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }
        assertFalse(Glob.isNetworkAvailable(context))
        assertEquals(0, open("banner-1", "popup-1").childCount)
        assertEquals(listOf<Any>(), ShadowLog.getLogsForTag("Ads"))
    }

    @Test
    fun reportsAdFailuresToBackend() {
        // Empty ids make both ad loads fail with error code 1, and each failure is expected as one
        // form post to /PkgError. A set is compared because the two posts may arrive in either
        // order.
        open("", "")
        assertEquals(
            setOf("com.ae.apps.sticker Fail to load Banner Ad Error Code: 1", "com.ae.apps.sticker Fail to load Interstitial Ad Error Code: 1"),
            waitFor { server.reports.takeIf { it.size == 2 } }.map { it["PkgName"] + " " + it["PkgError"] }.toSet()
        )
    }
}
