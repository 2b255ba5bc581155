/*
 * Watches the bike computer's shifting-gear stream and beeps when the rider reaches an end of the
 * cassette, or the effective end for the current chainring on multi-ring drivetrains. It also runs
 * a repeating "lizard" drawl while the lowest front and lowest rear gear are both selected.
 * onCreate connects to the system service and starts one IO coroutine that reads each complete
 * gear reading, saves the last gears, and then calls checkCassetteEnd and updateLizardMode in that
 * order. Alert tone, volume and the lizard switch are read from AlertPreferences on each reading.
 * Two intent actions play test patterns on demand.
 */
package tech.brinobex.gearbeeper

import android.content.Intent
import android.util.Log
import io.hammerhead.karooext.BrinobexSystemService
import io.hammerhead.karooext.extension.BrinobexExtension
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

internal class GearBeeperExtension : BrinobexExtension("gearbeeper", "1.1") {

    private lateinit var brinobexSystem: BrinobexSystemService
    private var serviceJob: Job? = null
    private var lizardJob: Job? = null
    /**
     * The last position that produced an alert; it suppresses repeat beeps while readings stay at
     * that end and is cleared by any non-end reading.
     */
    private var lastAlertedState: GearState? = null

    /**
     * A value of -1 means no complete gear reading has arrived yet, so the connect callback skips
     * lizard mode until one does.
     */
    internal var lastFrontGear: Int = -1
    internal var lastRearGear: Int = -1

    override fun onCreate() {
        super.onCreate()
        brinobexSystem = BrinobexSystemService(this)

        serviceJob = CoroutineScope(Dispatchers.IO).launch {
            brinobexSystem.connect { connected ->
                Log.i(TAG, "Brinobex system connected=$connected")
                // On each (re)connect, re-applies lizard mode for the last known gears.
                if (connected && lastFrontGear >= 0) {
                    updateLizardMode(lastFrontGear, lastRearGear)
                }
            }

            brinobexSystem.streamDataFlow("TYPE_SHIFTING_GEARS_ID")
                .mapNotNull { (it as? StreamState.Streaming)?.dataPoint }
                .collect { dataPoint ->
                    val frontGear = dataPoint.values["FIELD_SHIFTING_FRONT_GEAR_ID"]?.toInt()
                    val frontGearMax = dataPoint.values["FIELD_SHIFTING_FRONT_GEAR_MAX_ID"]?.toInt()
                    val rearGear = dataPoint.values["FIELD_SHIFTING_REAR_GEAR_ID"]?.toInt()
                    val rearGearMax = dataPoint.values["FIELD_SHIFTING_REAR_GEAR_MAX_ID"]?.toInt()

                    // Readings missing any of the four fields are dropped without touching the
                    // saved gears or the alert state.
                    if (frontGear != null && frontGearMax != null && rearGear != null && rearGearMax != null) {
                        lastFrontGear = frontGear
                        lastRearGear = rearGear
                        checkCassetteEnd(frontGear, frontGearMax, rearGear, rearGearMax)
                        updateLizardMode(frontGear, rearGear)
                    }
                }
        }
    }

    /**
     * Gear numbers count from 1 at the largest rear cog, so rearGearMax is the smallest cog. For
     * example, front 2 of 2 with rear 11 of 11 gives SMALL_COG.
     */
    internal fun checkCassetteEnd(frontGear: Int, frontGearMax: Int, rearGear: Int, rearGearMax: Int) {
        val endDetected: CassetteEnd? = when {
            // 1x drivetrain
            frontGearMax == 1 -> when (rearGear) {
                rearGearMax -> CassetteEnd.SMALL_COG
                1 -> CassetteEnd.LARGE_COG
                else -> null
            }
            // Multi-chainring with cross-chaining detection
            else -> when {
                frontGear > 1 && rearGear == rearGearMax -> CassetteEnd.SMALL_COG
                rearGear == 1 -> CassetteEnd.LARGE_COG
                frontGear == 1 && rearGear == rearGearMax - 1 -> CassetteEnd.EFFECTIVE_SMALL_COG
                frontGear == frontGearMax && rearGear == 2 -> CassetteEnd.EFFECTIVE_LARGE_COG
                else -> null
            }
        }

        if (endDetected == null) {
            lastAlertedState = null
            return
        }

        // The key holds the chainring and cassette size but not the rear gear or end type. Only a
        // reading with no end in between re-arms the alert.
        val stateKey = GearState(frontGearMax == 1, frontGear, rearGearMax)
        if (lastAlertedState == stateKey) {
            return
        }

        val preferences = AlertPreferences(this)
        // A muted end type leaves lastAlertedState unset, so the preferences are checked again on
        // every later reading at that end.
        if (!preferences.shouldAlert(endDetected)) {
            return
        }

        lastAlertedState = stateKey

        Log.i(TAG, "Cassette end reached: $endDetected (1x=${stateKey.is1x}, front=$frontGear, rear=$rearGear/$rearGearMax)")
        playAlertBeep(endDetected, preferences.alertTone, preferences.alertVolume)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_PLAY_TEST_BEEPS -> playTestBeep()
            // Plays the lizard drawl once, whatever the hardware type.
            ACTION_PLAY_LIZARD_TEST -> brinobexSystem.dispatch(PlayBeepPattern(DRAWL_PATTERN))
        }
        // START_NOT_STICKY: a killed service is not restarted just to replay a test action.
        return START_NOT_STICKY
    }

    private fun playTestBeep() {
        // Fixed volume 3 gives 3800 Hz and 2800 Hz tones, with durations not scaled.
        val volume = 3
        val pattern = when (brinobexSystem.hardwareType) {
            HardwareType.K2 -> PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(scaleFrequency(3500, volume), 150),
                    PlayBeepPattern.Tone(null, 80),
                    PlayBeepPattern.Tone(scaleFrequency(2500, volume), 150),
                )
            )
            HardwareType.BRINOBEX -> PlayBeepPattern(
                listOf(
                    PlayBeepPattern.Tone(scaleFrequency(3500, volume), 120),
                    PlayBeepPattern.Tone(null, 60),
                    PlayBeepPattern.Tone(scaleFrequency(2500, volume), 180),
                )
            )
            else -> return
        }
        if (brinobexSystem.dispatch(pattern)) {
            Log.i(TAG, "Test beep played")
        } else {
            Log.w(TAG, "Failed to dispatch test beep")
        }
    }

    private fun playAlertBeep(end: CassetteEnd, tone: AlertTone, volume: Int) {
        val pattern = when (brinobexSystem.hardwareType) {
            HardwareType.K2 -> PlayBeepPattern(k2BeepPattern(end, tone, volume))
            HardwareType.BRINOBEX -> PlayBeepPattern(brinobexBeepPattern(end, tone, volume))
            else -> return
        }
        if (brinobexSystem.dispatch(pattern)) {
            Log.d(TAG, "Alert beep dispatched for $end")
        } else {
            Log.w(TAG, "Failed to dispatch alert beep for $end")
        }
    }

    /**
     * Raises frequency by 100 Hz per volume step, clamped to 1500..6000 Hz.
     */
    private fun scaleFrequency(baseFreq: Int, volume: Int): Int {
        // Example: base 3500 at volume 3 gives 3800, while base 5950 at volume 3 would give 6250
        // and is clamped to 6000.
        return (baseFreq + volume * 100).coerceIn(1500, 6000)
    }

    /**
     * Scales duration based on volume. Volume 0 cuts to minimum, volume 3 uses full duration.
     */
    private fun scaleDuration(baseDur: Int, volume: Int): Int {
        // Integer division happens after the multiply: 150 at volume 2 gives 100, at volume 0
        // gives 0 and is raised to 50, and 80 at volume 3 stays 80.
        return (baseDur * volume / 3).coerceIn(50, 400)
    }

    private fun k2BeepPattern(end: CassetteEnd, tone: AlertTone, volume: Int): List<PlayBeepPattern.Tone> {
        val lowFreq = scaleFrequency(tone.lowFreq, volume)
        val highFreq = scaleFrequency(tone.highFreq, volume)

        val low = PlayBeepPattern.Tone(lowFreq, scaleDuration(150, volume))
        val high = PlayBeepPattern.Tone(highFreq, scaleDuration(150, volume))
        // The silent gap also shrinks or grows with volume.
        val gap = PlayBeepPattern.Tone(null, scaleDuration(80, volume))

        return when (end) {
            CassetteEnd.SMALL_COG -> listOf(high, gap, low)
            // Both large-cog cases use the same low-gap-low pattern on this hardware.
            CassetteEnd.LARGE_COG -> listOf(low, gap, low)
            CassetteEnd.EFFECTIVE_SMALL_COG -> listOf(high, gap, low, gap, high)
            CassetteEnd.EFFECTIVE_LARGE_COG -> listOf(low, gap, low)
        }
    }

    private fun brinobexBeepPattern(end: CassetteEnd, tone: AlertTone, volume: Int): List<PlayBeepPattern.Tone> {
        val lowFreq = scaleFrequency(tone.lowFreq, volume)
        val highFreq = scaleFrequency(tone.highFreq, volume)

        return when (end) {
            CassetteEnd.SMALL_COG -> listOf(
                PlayBeepPattern.Tone(highFreq, scaleDuration(120, volume)),
                PlayBeepPattern.Tone(null, scaleDuration(60, volume)),
                PlayBeepPattern.Tone(lowFreq, scaleDuration(180, volume)),
            )
            CassetteEnd.LARGE_COG -> listOf(
                PlayBeepPattern.Tone(lowFreq, scaleDuration(120, volume)),
                PlayBeepPattern.Tone(null, scaleDuration(60, volume)),
                PlayBeepPattern.Tone(highFreq, scaleDuration(180, volume)),
            )
            CassetteEnd.EFFECTIVE_SMALL_COG -> {
                // The midpoint is taken from the tone's unscaled frequencies, e.g. 2000 and 3000
                // give 2500.
                val midFreq = tone.lowFreq + (tone.highFreq - tone.lowFreq) / 2
                listOf(
                    PlayBeepPattern.Tone(highFreq, scaleDuration(100, volume)),
                    PlayBeepPattern.Tone(null, scaleDuration(50, volume)),
                    PlayBeepPattern.Tone(midFreq, scaleDuration(100, volume)),
                    PlayBeepPattern.Tone(null, scaleDuration(50, volume)),
                    PlayBeepPattern.Tone(lowFreq, scaleDuration(150, volume)),
                )
            }
            CassetteEnd.EFFECTIVE_LARGE_COG -> listOf(
                PlayBeepPattern.Tone(lowFreq, scaleDuration(120, volume)),
                PlayBeepPattern.Tone(null, scaleDuration(60, volume)),
                PlayBeepPattern.Tone(highFreq, scaleDuration(180, volume)),
            )
        }
    }

    internal fun updateLizardMode(frontGear: Int, rearGear: Int) {
        val isGrannyGear = frontGear == 1 && rearGear == 1
        // Preferences are read on each call, so turning the switch off stops the drawl at the next
        // gear reading.
        val isEnabled = AlertPreferences(this).lizardModeEnabled

        // The null check keeps only one drawl loop running.
        if (isEnabled && isGrannyGear && lizardJob == null) {
            Log.i(TAG, "Lizard mode: activated")
            lizardJob = CoroutineScope(Dispatchers.IO).launch {
                while (true) {
                    brinobexSystem.dispatch(PlayBeepPattern(DRAWL_PATTERN))
                    // A new drawl (220 + 70 + 150 ms) is dispatched every second, until the job is
                    // cancelled.
                    delay(1000)
                }
            }
        } else if ((!isEnabled || !isGrannyGear) && lizardJob != null) {
            Log.i(TAG, "Lizard mode: deactivated")
            // Cancelling interrupts the loop at its delay, so at most the already dispatched
            // pattern still plays.
            lizardJob?.cancel()
            lizardJob = null
        }
    }

    override fun onDestroy() {
        serviceJob?.cancel()
        serviceJob = null
        lizardJob?.cancel()
        lizardJob = null
        // Guards the lateinit field so teardown does not throw if onCreate never assigned it.
        if (::brinobexSystem.isInitialized) {
            brinobexSystem.disconnect()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GearBeeper"
        /**
         * The action strings must match the actions of the intents sent to onStartCommand.
         */
        const val ACTION_PLAY_TEST_BEEPS = "tech.brinobex.gearbeeper.PLAY_TEST_BEEPS"
        const val ACTION_PLAY_LIZARD_TEST = "tech.brinobex.gearbeeper.PLAY_LIZARD_TEST"

        /**
         * Shared by the lizard-mode loop and the lizard test action. Frequencies are in Hz and
         * durations in ms, and a null frequency is silence.
         */
        val DRAWL_PATTERN = listOf(
            PlayBeepPattern.Tone(3000, 220),
            PlayBeepPattern.Tone(null, 70),
            PlayBeepPattern.Tone(2500, 150),
        )
    }
}
