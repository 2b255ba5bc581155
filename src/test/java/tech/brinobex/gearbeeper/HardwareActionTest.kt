/*
 * Checks that a connected BrinobexSystemService passes hardware button actions to the device
 * unchanged and in order, with each dispatch reporting true.
 */
package tech.brinobex.gearbeeper

import io.hammerhead.karooext.BrinobexDevice
import io.hammerhead.karooext.BrinobexSystemService
import io.hammerhead.karooext.models.PerformHardwareAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HardwareActionTest {

    @Test
    fun hardwareActionsReachTheDevice() {
        BrinobexDevice.reset()
        val system = BrinobexSystemService(RuntimeEnvironment.getApplication())
        // An empty callback is enough: after reset the device is up, and dispatch needs only a
        // registered callback and a live connection.
        system.connect { }
        assertTrue(system.dispatch(PerformHardwareAction.ControlCenterComboPress))
        assertTrue(system.dispatch(PerformHardwareAction.BottomRightPress))
        assertEquals(
            listOf(PerformHardwareAction.ControlCenterComboPress, PerformHardwareAction.BottomRightPress),
            BrinobexDevice.takeEffects(),
        )
        system.disconnect()
    }
}
