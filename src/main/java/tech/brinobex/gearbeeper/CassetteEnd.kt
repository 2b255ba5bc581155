package tech.brinobex.gearbeeper

/**
 * Identifies the type of cassette end that triggered an alert.
 *
 * Used as a key in [AlertPreferences] for per-end enable/disable logic.
 */
enum class CassetteEnd {
    /**
     * Each constant has its own enable key in AlertPreferences.
     */
    SMALL_COG,
    LARGE_COG,
    EFFECTIVE_SMALL_COG,
    EFFECTIVE_LARGE_COG,
}
