/*
 * Drives GearBeeperActivity under Robolectric and reads its screen by TextView position: 0 to 2
 * are the header, 3 is the connection status and 4 is the gear readout. Buttons appear in the same
 * list because Button extends TextView. Readings come in through pushGears, and the main looper is
 * idled before each read so the activity has handled them.
 */
package tech.brinobex.gearbeeper

import android.widget.Button
import android.widget.TextView
import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.models.StreamState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class GearBeeperActivityTest {

    /**
     * Clears the device's stored stream state, so no reading from an earlier test is replayed to
     * the new collector.
     */
    @Before
    fun powerOn() = BrinobexDevice.reset()

    private val controller = Robolectric.buildActivity(GearBeeperActivity::class.java)

    private fun texts() = controller.get().window.decorView.descendants().filterIsInstance<TextView>()

    private fun gearTextAfter(front: Int?, frontMax: Int?, rear: Int?, rearMax: Int?): String {
        pushGears(front, frontMax, rear, rearMax)
        shadowOf(Looper.getMainLooper()).idle()
        return texts()[4].text.toString()
    }

    @Test
    fun headerAndConnectionState() {
        val activity = controller.setup().get()
        val shown = texts().map { it.text.toString() }
        assertEquals("GearBeeper", shown[0])
        assertEquals(activity.getString(R.string.app_subtitle), shown[1])
        assertEquals(activity.getString(R.string.app_copyright), shown[2])
        assertEquals("✓ Connected to Brinobex", shown[3])

        // The status is read without idling, so the change is expected to show as soon as
        // setConnected returns.
        BrinobexDevice.setConnected(false)
        assertEquals("✗ Disconnected", texts()[3].text.toString())
    }

    @Test
    fun liveGearReadout() {
        controller.setup()
        assertEquals("Front: 1/2  Rear: 10/11\n⚠ Effective small cog end", gearTextAfter(1, 2, 10, 11))

        // Searching carries no data point, so the readout is expected to keep the last gears.
        BrinobexDevice.push(SHIFTING, StreamState.Searching)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Front: 1/2  Rear: 10/11\n⚠ Effective small cog end", texts()[4].text.toString())

        // With one field missing (rear max), the readout is expected to switch to the no-data
        // message.
        assertEquals("No shifting data available", gearTextAfter(1, 2, 10, null))
    }

    @Test
    fun warningRulesForSingleAndMultiRing() {
        // A rear of 11 of 11 is the small cog end and 1 of 11 the large cog end, on a single ring
        // or on the big ring of two. On the small ring of two, 11 of 11 reads as mid-cassette.
        controller.setup()
        assertEquals("Front: 1/1  Rear: 11/11\n⚠ Small cog end", gearTextAfter(1, 1, 11, 11))
        assertEquals("Front: 1/1  Rear: 1/11\n⚠ Large cog end", gearTextAfter(1, 1, 1, 11))
        assertEquals("Front: 1/1  Rear: 10/11 — mid-cassette", gearTextAfter(1, 1, 10, 11))
        assertEquals("Front: 2/2  Rear: 11/11\n⚠ Small cog end", gearTextAfter(2, 2, 11, 11))
        assertEquals("Front: 2/2  Rear: 1/11\n⚠ Large cog end", gearTextAfter(2, 2, 1, 11))
        assertEquals("Front: 1/2  Rear: 11/11 — mid-cassette", gearTextAfter(1, 2, 11, 11))
        assertEquals("Front: 2/2  Rear: 10/11 — mid-cassette", gearTextAfter(2, 2, 10, 11))
    }

    @Test
    fun settingsButtonOpensSettings() {
        val activity = controller.setup().get()
        texts().filterIsInstance<Button>().single { it.text == "⚙ Settings" }.performClick()
        // nextStartedActivity returns the intent Robolectric recorded for the click; no
        // SettingsActivity is created.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
