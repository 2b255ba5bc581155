package tech.brinobex.gearbeeper

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps per-end alert switches, tone, volume and Lizard Mode in one private preferences file, each
 * read with a built-in default when its key is absent.
 */
class AlertPreferences(private val context: Context) {

    companion object {
        /**
         * These strings are the stored keys, so renaming one orphans its saved value and the
         * getter falls back to the default.
         */
        private const val KEY_ALERT_SMALL_COG           = "alert_small_cog"
        private const val KEY_ALERT_LARGE_COG            = "alert_large_cog"
        private const val KEY_ALERT_EFFECTIVE_SMALL_COG  = "alert_effective_small_cog"
        private const val KEY_ALERT_EFFECTIVE_LARGE_COG  = "alert_effective_large_cog"
        /**
         * Holds the AlertTone constant's name; an unknown or renamed name reads back as MID.
         */
        private const val KEY_TONE                       = "tone"
        /**
         * The setter clamps to 1..5 (0 is stored as 1, 9 as 5), but the getter returns the stored
         * value unchecked.
         */
        private const val KEY_VOLUME                     = "volume"
        private const val KEY_LIZARD_MODE               = "lizard_mode"
        private const val PREFS_NAME                     = "alert_preferences"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---- Per-end enable/disable -------------------------------------------

    /**
     * Returns whether an alert should be fired for [end].
     * Defaults to true for all four categories.
     */
    fun shouldAlert(end: CassetteEnd): Boolean = when (end) {
        CassetteEnd.SMALL_COG           -> prefs.getBoolean(KEY_ALERT_SMALL_COG,          true)
        CassetteEnd.LARGE_COG           -> prefs.getBoolean(KEY_ALERT_LARGE_COG,           true)
        CassetteEnd.EFFECTIVE_SMALL_COG -> prefs.getBoolean(KEY_ALERT_EFFECTIVE_SMALL_COG, true)
        CassetteEnd.EFFECTIVE_LARGE_COG -> prefs.getBoolean(KEY_ALERT_EFFECTIVE_LARGE_COG, true)
    }

    /** Enable or disable alerts for a specific [end]. */
    fun setAlertEnabled(end: CassetteEnd, enabled: Boolean) {
        // An exhaustive `when` over the enum, so a new CassetteEnd constant will not compile until
        // it is given a key here.
        val key = when (end) {
            CassetteEnd.SMALL_COG           -> KEY_ALERT_SMALL_COG
            CassetteEnd.LARGE_COG           -> KEY_ALERT_LARGE_COG
            CassetteEnd.EFFECTIVE_SMALL_COG -> KEY_ALERT_EFFECTIVE_SMALL_COG
            CassetteEnd.EFFECTIVE_LARGE_COG -> KEY_ALERT_EFFECTIVE_LARGE_COG
        }
        // apply() writes to disk in the background, but later reads through this object see the
        // new value at once.
        prefs.edit().putBoolean(key, enabled).apply()
    }

    // ---- Tone -------------------------------------------------------------

    var alertTone: AlertTone
        get() = prefs.getString(KEY_TONE, null)
            ?.let { name -> AlertTone.entries.firstOrNull { it.name == name } }
            ?: AlertTone.MID
        set(value) { prefs.edit().putString(KEY_TONE, value.name).apply() }

    // ---- Volume -----------------------------------------------------------

    /** Volume level 1–5. Defaults to 3. */
    var alertVolume: Int
        get() = prefs.getInt(KEY_VOLUME, 3)
        set(value) { prefs.edit().putInt(KEY_VOLUME, value.coerceIn(1, 5)).apply() }

    // ---- Lizard Mode toggle -----------------------------------------------

    /** Whether Lizard Mode is enabled. Defaults to `false`. */
    var lizardModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LIZARD_MODE, false)
        set(value) { prefs.edit().putBoolean(KEY_LIZARD_MODE, value).apply() }

    /**
     * Resets all app settings to defaults.
     * Clears every stored preference so that each getter returns its built-in default.
     */
    fun reset() {
        // Removes every key in this file, including any not named above.
        prefs.edit().clear().apply()
    }
}
