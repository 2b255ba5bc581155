package tech.brinobex.gearbeeper

/**
 * Audio configuration for gear-end alerts.
 *
 * Each tone has a display [label] and two beep frequencies in Hz: [lowFreq] and [highFreq].
 */
enum class AlertTone(val label: String, val lowFreq: Int, val highFreq: Int) {
    /**
     * Frequencies are in Hz, and each highFreq is above its lowFreq.
     */
    LOW ("Low",  2000, 2500),
    MID ("Mid",  3000, 3500),
    HIGH("High", 4000, 4800);
}
