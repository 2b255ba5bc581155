// Stand-in for the Brinobex bike computer itself: the device's side of the device SDK stand-in.
// The start and the tests use it to set the hardware type, bring the connection up or drop it,
// push stream states, and read back the effects that the app dispatched.
package io.hammerhead.karooext

import io.hammerhead.karooext.models.BrinobexEffect
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.StreamState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow

object BrinobexDevice {

    @Volatile
    var hardwareType: HardwareType = HardwareType.BRINOBEX

    @Volatile
    var connected: Boolean = true
        private set

    private val services = CopyOnWriteArrayList<BrinobexSystemService>()
    private val streams = ConcurrentHashMap<String, MutableSharedFlow<StreamState>>()
    private val effects = mutableListOf<BrinobexEffect>()

    /** How many services are connected to the device now. */
    val connections: Int
        get() = services.size

    /** Brings the connection up or drops it, telling every connected service. */
    fun setConnected(up: Boolean) {
        connected = up
        services.forEach { it.connectionChanged(up) }
    }

    /** Sends [state] to every collector of [dataTypeId]; a later collector gets the latest one. */
    fun push(dataTypeId: String, state: StreamState) {
        stream(dataTypeId).tryEmit(state)
    }

    /** The effects dispatched since the last call, in order. */
    fun takeEffects(): List<BrinobexEffect> = synchronized(effects) {
        effects.toList().also { effects.clear() }
    }

    /** Powers the device off and on: connected, BRINOBEX, no service, stream state or effect kept. */
    fun reset() {
        hardwareType = HardwareType.BRINOBEX
        connected = true
        services.clear()
        streams.values.forEach { it.resetReplayCache() }
        takeEffects()
    }

    internal fun attach(service: BrinobexSystemService) {
        services.addIfAbsent(service)
        if (connected) service.connectionChanged(true)
    }

    internal fun detach(service: BrinobexSystemService) {
        services.remove(service)
    }

    internal fun receive(effect: BrinobexEffect): Boolean {
        synchronized(effects) { effects.add(effect) }
        return true
    }

    internal fun stream(dataTypeId: String): MutableSharedFlow<StreamState> =
        streams.getOrPut(dataTypeId) { MutableSharedFlow(replay = 1, extraBufferCapacity = 256) }
}
