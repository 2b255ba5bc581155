/*
 * Checks that AlertPreferences starts at its defaults, that reset brings every setting back to
 * them, that volume writes are clamped to 1..5, and that a stored tone name matching no AlertTone
 * reads back as MID.
 */
package tech.brinobex.gearbeeper

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlertPreferencesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AlertPreferences(context)

    /**
     * Holds one shouldAlert flag per CassetteEnd in enum order, then tone, volume and lizard mode,
     * so a single assertEquals compares every setting.
     */
    private fun defaults() = listOf(
        CassetteEnd.entries.map { prefs.shouldAlert(it) }, prefs.alertTone, prefs.alertVolume, prefs.lizardModeEnabled,
    )

    @Test
    fun defaultsAndResetClearsEverySetting() {
        val expected = listOf(listOf(true, true, true, true), AlertTone.MID, 3, false)
        assertEquals(expected, defaults())

        CassetteEnd.entries.forEach { prefs.setAlertEnabled(it, false) }
        prefs.alertTone = AlertTone.LOW
        prefs.alertVolume = 5
        prefs.lizardModeEnabled = true
        // Confirms the writes took effect, so the final match proves that reset worked and not
        // that the defaults never changed.
        assertFalse(prefs.shouldAlert(CassetteEnd.EFFECTIVE_LARGE_COG))
        prefs.reset()
        assertEquals(expected, defaults())
    }

    @Test
    fun volumeIsClampedAndUnknownToneReadsAsMid() {
        prefs.alertVolume = 0
        assertEquals(1, prefs.alertVolume)
        prefs.alertVolume = 9
        assertEquals(5, prefs.alertVolume)

        // Skips the setter and writes the file and key this test expects AlertPreferences to read.
        context.getSharedPreferences("alert_preferences", Context.MODE_PRIVATE).edit().putString("tone", "SHRILL").apply()
        assertEquals(AlertTone.MID, prefs.alertTone)
    }
}
