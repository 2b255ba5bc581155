/*
 * Tests which beep pattern GearBeeperExtension sends for each reading. A few tests push gears on
 * the device stream and wait with awaitEffects; most call checkCassetteEnd directly through
 * alertFor and drain the device at once. Expected patterns are written out in Hz and ms, so a
 * change to tone offsets, volume scaling, hardware patterns or the repeat rule fails here. Each
 * test resets BrinobexDevice, creates the service, waits for its connection and destroys it
 * afterwards.
 */
package tech.brinobex.gearbeeper

import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.PlayBeepPattern.Tone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GearBeeperExtensionTest {

    private val prefs = AlertPreferences(RuntimeEnvironment.getApplication())
    private val drawl = PlayBeepPattern(GearBeeperExtension.DRAWL_PATTERN)

    // Brinobex patterns at the default tone (Mid: 3000 and 3500 Hz, each raised 300 Hz) and volume 3.
    private val smallCog = PlayBeepPattern(listOf(Tone(3800, 120), Tone(null, 60), Tone(3300, 180)))
    /**
     * Large cog reverses the small cog's tones, 3300 then 3800 Hz, over the same 120, 60 and 180
     * ms.
     */
    private val largeCog = PlayBeepPattern(listOf(Tone(3300, 120), Tone(null, 60), Tone(3800, 180)))
    private val effectiveSmallCog = PlayBeepPattern(
        listOf(Tone(3800, 100), Tone(null, 50), Tone(3250, 100), Tone(null, 50), Tone(3300, 150))
    )

    @Before
    fun powerOn() = BrinobexDevice.reset()

    private val controller = Robolectric.buildService(GearBeeperExtension::class.java)

    @After
    fun stop() {
        controller.destroy()
    }

    /**
     * Only create() is called. awaitConnections waits for the service to register, because
     * dispatch returns false while a service is not connected.
     */
    private fun started(): GearBeeperExtension = controller.create().get().also { awaitConnections(1) }

    /** The pattern that one reading makes the service send, or null when it sends none. */
    private fun GearBeeperExtension.alertFor(front: Int, frontMax: Int, rear: Int, rearMax: Int): PlayBeepPattern? {
        // The device is drained at once, so checkCassetteEnd is expected to dispatch before it
        // returns. singleOrNull gives null both for no effect and for two or more, and the cast
        // fails on any effect that is not a beep pattern.
        checkCassetteEnd(front, frontMax, rear, rearMax)
        return BrinobexDevice.takeEffects().singleOrNull() as PlayBeepPattern?
    }

    @Test
    fun cassetteEndReadingBeeps() {
        started()
        // Takes the whole route: the reading reaches the service through the device's shifting
        // stream.
        pushGears(2, 2, 11, 11)
        assertEquals(listOf(smallCog), awaitEffects(1))
    }

    @Test
    fun singleAndMultiRingRules() {
        val service = started()
        val cases = listOf(
            listOf(1, 1, 11, 11) to smallCog,
            listOf(1, 1, 1, 11) to largeCog,
            listOf(1, 1, 10, 11) to null,
            listOf(2, 2, 11, 11) to smallCog,
            listOf(2, 2, 1, 11) to largeCog,
            listOf(1, 2, 10, 11) to effectiveSmallCog,
            listOf(1, 2, 11, 11) to null,
            listOf(2, 2, 2, 11) to largeCog, // effective large cog: the large cog's pattern on Brinobex
            listOf(2, 2, 10, 11) to null,
        )
        for ((gears, expected) in cases) {
            val (front, frontMax, rear, rearMax) = gears
            assertEquals("$gears", expected, service.alertFor(front, frontMax, rear, rearMax))
            service.alertFor(2, 3, 5, 11) // mid-cassette, so the next case is not a repeat
        }
    }

    @Test
    fun sameGearStateKeyDoesNotAlertAgain() {
        val service = started()
        assertEquals(smallCog, service.alertFor(1, 1, 11, 11))
        assertEquals(null, service.alertFor(1, 1, 11, 11))
        // Moving from 11 of 11 straight to 1 of 11 on the same ring is silent too; the large cog
        // end beeps again only after a mid-cassette reading.
        assertEquals(null, service.alertFor(1, 1, 1, 11))
        assertEquals(null, service.alertFor(1, 1, 5, 11))
        assertEquals(largeCog, service.alertFor(1, 1, 1, 11))
    }

    @Test
    fun switchedOffEndStaysSilentAndDoesNotSuppressTheNext() {
        val service = started()
        prefs.setAlertEnabled(CassetteEnd.SMALL_COG, false)
        // The switched-off end sends nothing, and because of that the end reached straight after
        // still beeps.
        assertEquals(null, service.alertFor(2, 2, 11, 11))
        assertEquals(largeCog, service.alertFor(2, 2, 1, 11))
    }

    @Test
    fun toneAndVolumeScaleThePatternOnBothHardwareTypes() {
        val service = started()
        prefs.alertTone = AlertTone.HIGH
        // The new tone and volume are set on a running service and are expected in the next alert:
        // 120, 60 and 180 ms times 5/3 give 200, 100 and 300 ms.
        prefs.alertVolume = 5
        // High: 4000 and 4800 Hz, each raised 500 Hz; durations times 5/3.
        assertEquals(
            PlayBeepPattern(listOf(Tone(5300, 200), Tone(null, 100), Tone(4500, 300))),
            service.alertFor(2, 2, 11, 11),
        )
        // On K2 the effective small cog plays 2600, 2100, 2600 Hz and the large cog plays two 2100
        // Hz tones; at volume 1 every part comes out at the 50 ms floor.
        BrinobexDevice.hardwareType = HardwareType.K2
        prefs.alertTone = AlertTone.LOW
        prefs.alertVolume = 1
        // Low: 2000 and 2500 Hz, each raised 100 Hz; durations a third, but 50 ms at least.
        assertEquals(
            PlayBeepPattern(listOf(Tone(2600, 50), Tone(null, 50), Tone(2100, 50), Tone(null, 50), Tone(2600, 50))),
            service.alertFor(1, 2, 10, 11),
        )
        assertEquals(
            PlayBeepPattern(listOf(Tone(2100, 50), Tone(null, 50), Tone(2100, 50))),
            service.alertFor(2, 2, 1, 11),
        )
    }

    @Test
    fun lizardModeDrawlsInGrannyGearUntilTheGearChanges() {
        prefs.lizardModeEnabled = true
        started()
        // Small ring with rear 1 of 11 gives the large cog pattern first, then repeating drawls,
        // two of them within the default 3 s wait.
        pushGears(1, 2, 1, 11)
        assertEquals(listOf(largeCog, drawl, drawl), awaitEffects(3))

        pushGears(1, 2, 2, 11)
        // The first drain discards any drawl already sent when the gear changed; the second 1.2 s
        // window must then stay empty.
        Thread.sleep(1200)
        BrinobexDevice.takeEffects()
        Thread.sleep(1200)
        assertEquals(emptyList<Any>(), BrinobexDevice.takeEffects())
    }

    @Test
    fun lizardModeResumesFromTheLastGearsAfterReconnect() {
        started()
        pushGears(1, 2, 1, 11)
        assertEquals(listOf(largeCog), awaitEffects(1))

        prefs.lizardModeEnabled = true
        // No reading is pushed again, so the drawl must come from gears the service already has
        // (the stream also keeps its last state for new collectors); the next drawl is expected
        // within 1.5 s.
        BrinobexDevice.setConnected(false)
        BrinobexDevice.setConnected(true)
        assertEquals(listOf(drawl), awaitEffects(1))
        assertEquals(listOf(drawl), awaitEffects(1, 1500))
    }
}
