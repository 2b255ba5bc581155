// Stand-in for the Brinobex device SDK: the effects an app can dispatch to the device.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

@Serializable
sealed class BrinobexEffect

/** Plays [tones] in order; a tone with no frequency is a pause. */
@Serializable
data class PlayBeepPattern(val tones: List<Tone>) : BrinobexEffect() {
    @Serializable
    data class Tone(val frequency: Int?, val durationMs: Int)
}
