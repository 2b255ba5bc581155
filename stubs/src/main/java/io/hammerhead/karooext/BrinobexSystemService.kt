// Stand-in for the Brinobex device SDK: the app's link to the device, in process, against
// BrinobexDevice in place of the real bike computer.
package io.hammerhead.karooext

import android.content.Context
import io.hammerhead.karooext.models.BrinobexEffect
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.Flow

class BrinobexSystemService(context: Context) {

    @Volatile
    private var onConnection: ((Boolean) -> Unit)? = null

    private val connected: Boolean
        get() = onConnection != null && BrinobexDevice.connected

    /** The device's hardware type, or null while not connected. */
    val hardwareType: HardwareType?
        get() = if (connected) BrinobexDevice.hardwareType else null

    /** Registers with the device; [onConnection] hears each change of the connection. */
    fun connect(onConnection: (Boolean) -> Unit) {
        this.onConnection = onConnection
        BrinobexDevice.attach(this)
    }

    fun disconnect() {
        BrinobexDevice.detach(this)
        onConnection = null
    }

    /** Sends [effect] to the device; false while not connected. */
    fun dispatch(effect: BrinobexEffect): Boolean = connected && BrinobexDevice.receive(effect)

    fun streamDataFlow(dataTypeId: String): Flow<StreamState> = BrinobexDevice.stream(dataTypeId)

    internal fun connectionChanged(connected: Boolean) {
        onConnection?.invoke(connected)
    }
}
