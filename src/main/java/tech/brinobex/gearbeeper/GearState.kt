package tech.brinobex.gearbeeper

/**
 * Represents the current drivetrain configuration.
 *
 * @param is1x      true when in 1x mode
 * @param frontGear current front gear
 * @param rearGearMax number of rear gears
 */
internal data class GearState(
    val is1x: Boolean,
    val frontGear: Int,
    val rearGearMax: Int,
)
