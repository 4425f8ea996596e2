/*
 * Walks the app's screens in launch order under Robolectric. It builds the launch activity, lets
 * it run until it settles, and prints its buttons, banner ads and Ads log lines. It then follows
 * the next activity that screen started inside the app's package. The walk ends when a screen
 * starts nothing there, as with a store link or a shown dialog that nothing clicks.
 */
package com.ae.apps.sticker

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android would and prints what each screen shows; run by name: mvn test -Dtest=Launcher. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Runs the main looper until the screen starts another, finishes, shows a dialog, or idles 5 s.
            var quiet = 0
            while (quiet++ < 50 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing
                && ShadowDialog.getLatestDialog()?.isShowing != true) {
                // Pending work resets the count, so the 50 rounds of 100 ms end only after 5 s
                // without any.
                if (!shadowOf(Looper.getMainLooper()).isIdle) quiet = 0
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            println("== ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finished)" else "")
            print(activity.findViewById(android.R.id.content)!!)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== dialog"); print(it.findViewById(android.R.id.content)!!) }
            // ShadowLog keeps lines for the whole run, so lines from earlier screens are printed
            // again.
            ShadowLog.getLogsForTag("Ads").forEach { println("  ${it.msg}") }
            // Consumes the started intent; one aimed at another package, or with no component,
            // ends the loop.
            intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
    }

    private fun print(view: View) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown) return
        when (view) {
            is AdView -> println("  banner ad ${view.adUnitId}")
            is Button -> println("  button [${view.text}]")
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
