/*
 * For each reading it pushes the gears, collects effects for half a second and idles the main
 * looper so the activity redraws. It then prints the reading, the connection status, the gear
 * readout and each beep pattern as frequency/duration pairs.
 */
package tech.brinobex.gearbeeper

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.PlayBeepPattern
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts GearBeeper in its hosts: Android (Robolectric) launches the launcher activity, the device
 * stand-in starts the extension service and streams the readings given in -Dgears, such as
 * "1/2:10/11 2/2:11/11" (front/frontMax:rear/rearMax; a number left out is a missing field), on the
 * hardware named in -Dhardware (K2 or BRINOBEX). Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class GearBeeperStart {

    @Test
    fun start() {
        BrinobexDevice.reset()
        // uppercase accepts any letter case; valueOf throws on any name other than K2 or BRINOBEX.
        BrinobexDevice.hardwareType = HardwareType.valueOf(System.getProperty("hardware", "BRINOBEX").uppercase())

        val app = RuntimeEnvironment.getApplication()
        // The screen comes from the launcher intent rather than a fixed class; !! fails at once if
        // the app declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val service = Robolectric.buildService(GearBeeperExtension::class.java).create().startCommand(0, 1)

        for (reading in System.getProperty("gears", "").split(" ").filter { it.isNotBlank() }) {
            // Traced: "2/2:/11" gives front [2, 2, null, null] and rear [null, 11, null, null]. A
            // reading with no colon gets "" appended, so its rear is all null and both rear fields
            // are left out.
            val (front, rear) = (reading.split(":") + "").take(2).map { part ->
                part.split("/").map { it.toIntOrNull() } + listOf(null, null)
            }
            pushGears(front[0], front[1], rear[0], rear[1])
            // The count can never be reached, so this always waits the full 500 ms.
            val beeps = awaitEffects(Int.MAX_VALUE, 500)
            shadowOf(Looper.getMainLooper()).idle()
            val texts = activity.window.decorView.descendants().filterIsInstance<TextView>()
            println("== $reading")
            println(texts[3].text)
            println(texts[4].text)
            for (beep in beeps.filterIsInstance<PlayBeepPattern>()) {
                println("beeps: " + beep.tones.joinToString { "${it.frequency ?: "pause"}/${it.durationMs}ms" })
            }
        }
        service.destroy()
    }
}
