/*
 * Defines a closed, serializable set of hardware actions on the Brinobex as singleton data objects
 * extending BrinobexEffect, so a caller names one button press or button combination and
 * kotlinx.serialization encodes it by its subclass.
 */
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

/**
 * Performs a hardware action on the Brinobex.
 */
@Serializable
sealed class PerformHardwareAction : BrinobexEffect() {
    /**
     * The "Control Center" button combination
     */
    @Serializable
    data object ControlCenterComboPress : PerformHardwareAction()

    /**
     * The "Drawer Menu" button combination
     */
    @Serializable
    data object DrawerActionComboPress : PerformHardwareAction()

    /**
     * A hardware action of pressing a hardware button
     */
    @Serializable
    data object TopLeftPress : PerformHardwareAction()
    /**
     * Pressing the top-right hardware button; like each object here, it carries no fields.
     */
    @Serializable
    data object TopRightPress : PerformHardwareAction()

    /**
     * Pressing the bottom-left hardware button.
     */
    @Serializable
    data object BottomLeftPress : PerformHardwareAction()
    /**
     * Pressing the bottom-right hardware button.
     */
    @Serializable
    data object BottomRightPress : PerformHardwareAction()

}
