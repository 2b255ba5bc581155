/*
 * Exercises SettingsActivity under Robolectric. Each widget must show the stored preference when
 * the screen opens and must write back to AlertPreferences when changed. The test-sound buttons
 * must start GearBeeperExtension with an intent that makes it play a pattern. Robolectric records
 * started services instead of running them, so deliverStartedService builds the service from the
 * recorded intent, and the @After hook destroys it.
 */
package tech.brinobex.gearbeeper

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.PlayBeepPattern.Tone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val prefs = AlertPreferences(RuntimeEnvironment.getApplication())
    private var service: ServiceController<GearBeeperExtension>? = null

    @Before
    fun powerOn() = BrinobexDevice.reset()

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun open(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SettingsActivity.views() = window.decorView.descendants()

    private fun SettingsActivity.button(label: String) =
        views().filterIsInstance<Button>().single { it.text == label }

    /** Hands the intent that the screen started to the extension service that the device runs. */
    private fun deliverStartedService(activity: SettingsActivity) {
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(GearBeeperExtension::class.java.name, intent.component?.className)
        // The service is built with the recorded intent, and create() registers it with the
        // device. startCommand waits until the connection is up so that the beep dispatch is not
        // refused.
        service = Robolectric.buildService(GearBeeperExtension::class.java, intent).create()
        awaitConnections(1)
        service!!.startCommand(0, 1)
    }

    @Test
    fun alertTypeCheckboxesShowAndSave() {
        prefs.setAlertEnabled(CassetteEnd.LARGE_COG, false)
        // The clicks below show that box 1 is LARGE_COG and box 2 is EFFECTIVE_SMALL_COG; the
        // stored false leaves box 1 unchecked.
        val boxes = open().views().filterIsInstance<CheckBox>().take(3)
        assertEquals(listOf(true, false, true), boxes.map { it.isChecked })

        boxes[2].performClick()
        assertFalse(prefs.shouldAlert(CassetteEnd.EFFECTIVE_SMALL_COG))
        boxes[1].performClick()
        assertTrue(prefs.shouldAlert(CassetteEnd.LARGE_COG))
    }

    @Test
    fun toneSpinnerShowsAndSaves() {
        prefs.alertTone = AlertTone.HIGH
        val spinner = open().views().filterIsInstance<Spinner>().single()
        // HIGH sits at position 2 and LOW at position 0.
        assertEquals(2, spinner.selectedItemPosition)

        spinner.setSelection(0)
        // Idled so any posted selection handling has run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlertTone.LOW, prefs.alertTone)
    }

    @Test
    fun volumeSliderShowsAndSaves() {
        prefs.alertVolume = 4
        val views = open().views()
        val bar = views.filterIsInstance<SeekBar>().single()
        val label = views.filterIsInstance<TextView>().single { it.text.startsWith("Volume: ") }
        // Progress is volume minus one: volume 4 shows as 3, and progress 0 saves volume 1.
        assertEquals(3, bar.progress)
        assertEquals("Volume: 4 / 5", label.text.toString())

        // Progress is set from code rather than by touch, yet the save and the label update are
        // still expected.
        bar.progress = 0
        assertEquals(1, prefs.alertVolume)
        assertEquals("Volume: 1 / 5", label.text.toString())
    }

    @Test
    fun testBeepsPlayTheHardwarePattern() {
        val activity = open()
        activity.button("Play Test Beeps").performClick()
        deliverStartedService(activity)
        // On Brinobex the test pattern runs 120, 60 and 180 ms; on K2 (below) it runs 150, 80 and
        // 150 ms.
        val brinobex = PlayBeepPattern(listOf(Tone(3800, 120), Tone(null, 60), Tone(2800, 180)))
        assertEquals(listOf(brinobex), BrinobexDevice.takeEffects())

        BrinobexDevice.hardwareType = HardwareType.K2
        // A second start reuses the same intent with start id 2 and is expected to use the K2 type
        // set just before.
        service!!.startCommand(0, 2)
        val k2 = PlayBeepPattern(listOf(Tone(3800, 150), Tone(null, 80), Tone(2800, 150)))
        assertEquals(listOf(k2), BrinobexDevice.takeEffects())
    }

    @Test
    fun lizardLabSwitchAndTestSound() {
        val activity = open()
        // Found by its label; it is also the last checkbox, which the reset test relies on.
        val lizard = activity.views().filterIsInstance<CheckBox>().single { it.text == "Enable Lizard Mode" }
        assertFalse(lizard.isChecked)
        lizard.performClick()
        assertTrue(prefs.lizardModeEnabled)

        activity.button("Test Sound").performClick()
        deliverStartedService(activity)
        assertEquals(listOf(PlayBeepPattern(GearBeeperExtension.DRAWL_PATTERN)), BrinobexDevice.takeEffects())
    }

    @Test
    fun resetClearsSettingsAndRebuildsTheScreen() {
        prefs.setAlertEnabled(CassetteEnd.SMALL_COG, false)
        prefs.alertVolume = 5
        prefs.lizardModeEnabled = true
        // The controller is kept so that views can be read again after the reset rebuilds the
        // screen.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().button("Reset All Settings").performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, prefs.alertVolume)
        val views = controller.get().views()
        // Every alert box is expected to be checked again and lizard mode, the last box, off;
        // progress 2 is the default volume 3.
        assertTrue(views.filterIsInstance<CheckBox>().all { it.text == "Enable Lizard Mode" || it.isChecked })
        assertFalse(views.filterIsInstance<CheckBox>().last().isChecked)
        assertEquals(2, views.filterIsInstance<SeekBar>().single().progress)
    }
}
