/*
 * Lets tests and GearBeeperStart act as the device through BrinobexDevice. pushGears sends one
 * reading on the shifting stream, and awaitEffects and awaitConnections poll the device every 10
 * ms until a count is reached or a deadline passes. descendants flattens a view tree so that
 * screens can be read by widget position.
 */
package tech.brinobex.gearbeeper

import android.view.View
import android.view.ViewGroup
import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.models.BrinobexEffect
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.StreamState

/** What the tests and the start do on the device's side, and how they read the screens. */
const val SHIFTING = "TYPE_SHIFTING_GEARS_ID"

/** Pushes one shifting reading; a null leaves that field out of the data point. */
fun pushGears(front: Int?, frontMax: Int?, rear: Int?, rearMax: Int?) {
    // Drops null gears and turns the rest into Doubles, so pushGears(1, 2, 10, null) sends three
    // fields and no rear max.
    val values = listOf(
        "FIELD_SHIFTING_FRONT_GEAR_ID" to front,
        "FIELD_SHIFTING_FRONT_GEAR_MAX_ID" to frontMax,
        "FIELD_SHIFTING_REAR_GEAR_ID" to rear,
        "FIELD_SHIFTING_REAR_GEAR_MAX_ID" to rearMax,
    ).mapNotNull { (field, value) -> value?.let { field to it.toDouble() } }.toMap()
    BrinobexDevice.push(SHIFTING, StreamState.Streaming(DataPoint(SHIFTING, values)))
}

/** Collects the effects the device receives until [count] have come or [timeoutMs] has passed. */
fun awaitEffects(count: Int, timeoutMs: Long = 3000): List<BrinobexEffect> {
    val received = mutableListOf<BrinobexEffect>()
    val end = System.currentTimeMillis() + timeoutMs
    // takeEffects empties the device's list, so effects collected here are gone for later callers;
    // one poll can bring several effects, so the result may exceed count, and it is shorter on
    // timeout.
    while (received.size < count && System.currentTimeMillis() < end) {
        received += BrinobexDevice.takeEffects()
        Thread.sleep(10)
    }
    return received
}

/** Waits until [count] services are connected to the device. */
fun awaitConnections(count: Int) {
    val end = System.currentTimeMillis() + 3000
    while (BrinobexDevice.connections < count && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Every view below this one, depth first, in screen order. */
fun View.descendants(): List<View> =
    if (this is ViewGroup) (0 until childCount).flatMap { listOf(getChildAt(it)) + getChildAt(it).descendants() }
    else emptyList()
