/*
 * Builds the alert settings screen in code, with no layout resource: one vertical column of
 * sections inside a ScrollView. Each control reads its starting value from AlertPreferences when
 * it is built and writes back on every change, so there is no save step, and the preferences
 * object is the only state the controls share. The two test buttons play nothing here; they send
 * an Intent carrying an action constant to the GearBeeperExtension service. Reset clears the
 * preferences and then recreates the activity, so every control is built again from the reset
 * values.
 */
package tech.brinobex.gearbeeper

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before buildUI runs, because every builder reads it; reading it any
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: AlertPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AlertPreferences(this)

        val layout = buildUI()
        // A ScrollView accepts a single direct child, so the whole screen hangs off one root
        // LinearLayout; scrolling keeps the lower sections reachable on short screens.
        val scroll = ScrollView(this).apply { addView(layout) }
        setContentView(scroll)
    }

    private fun buildUI(): LinearLayout {
        // Padding values here and in the builders are raw pixels, not dp, so their on-screen size
        // depends on display density.
        val pad = 32
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(TextView(this).apply {
            text = "Alert Settings"
            textSize = 24f
            setPadding(0, 0, 0, 8)
        })

        root.addView(TextView(this).apply {
            text = "Configure which gear positions trigger alerts"
            textSize = 14f
            setPadding(0, 0, 0, 8)
        })

        root.addView(TextView(this).apply {
            text = getString(R.string.app_subtitle)
            textSize = 12f
            setPadding(0, 0, 0, 24)
        })

        // --- Gear Alerts Section ---
        root.addView(buildSectionHeader("Alert Types"))
        // The order of these addView calls is the top-to-bottom order of the sections on screen.
        root.addView(buildAlertToggles())

        // --- Tone Selection ---
        root.addView(buildSectionHeader("Tone"))
        root.addView(buildToneSelector())

        // --- Volume Control ---
        root.addView(buildSectionHeader("Volume"))
        root.addView(buildVolumeSlider())

        // --- Test Beep ---
        root.addView(buildSectionHeader("Test"))
        root.addView(buildTestBeep())

        // --- Lizard Lab ---
        root.addView(buildSectionHeader("Lizard Lab"))
        root.addView(buildLizardLab())

        root.addView(Button(this).apply {
            text = "Reset All Settings"
            setPadding(0, 16, 0, 0)
            setOnClickListener { resetSettings() }
        })

        // --- Copyright ---
        root.addView(TextView(this).apply {
            text = getString(R.string.app_copyright)
            textSize = 10f
            setPadding(0, 24, 0, 8)
        })

        return root
    }

    private fun buildSectionHeader(title: String) = TextView(this).apply {
        text = title
        textSize = 18f
        setPadding(0, 24, 0, 8)
    }

    private fun buildAlertToggles() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 8, 0, 8)

        // Each pair ties a CassetteEnd to its checkbox label, so adding a pair here adds a working
        // checkbox with no other change.
        val options = listOf(
            CassetteEnd.SMALL_COG           to "Physical small cog (hardest gear)",
            CassetteEnd.LARGE_COG           to "Physical large cog (easiest gear)",
            CassetteEnd.EFFECTIVE_SMALL_COG to "Effective small cog (cross-chain blocked)",
        )

        options.forEach { (end, label) ->
            addView(CheckBox(this@SettingsActivity).apply {
                text = label
                textSize = 14f
                setPadding(0, 4, 0, 4)
                // The stored state is applied before the listener is attached, so building the
                // checkbox does not write the same value back through setAlertEnabled.
                isChecked = prefs.shouldAlert(end)
                setOnCheckedChangeListener { _, checked ->
                    prefs.setAlertEnabled(end, checked)
                }
            })
        }

        visibility = View.VISIBLE
    }

    private fun buildToneSelector() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 8, 0, 8)

        // The entries order fixes the spinner positions, and the listener uses each position to
        // index back into this same list, so names and tones stay aligned.
        val tones = AlertTone.entries
        val names = tones.map { it.label }.toTypedArray()

        val spinner = Spinner(this@SettingsActivity).apply {
            val adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_item, names)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter
            val currentIndex = tones.indexOf(prefs.alertTone)
            // If the stored tone is not in the list, indexOf returns -1 and the spinner is left on
            // its first item.
            if (currentIndex >= 0) setSelection(currentIndex)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    prefs.alertTone = tones[position]
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        addView(spinner)

        addView(TextView(this@SettingsActivity).apply {
            text = "Adjusts the beep frequency range. Low = deeper, High = sharper."
            textSize = 12f
            setPadding(0, 8, 0, 0)
        })

        visibility = View.VISIBLE
    }

    private fun buildVolumeSlider() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 8, 0, 8)

        val volumeLabel = TextView(this@SettingsActivity).apply {
            text = "Volume: ${prefs.alertVolume} / 5"
            textSize = 16f
        }
        val seekBar = SeekBar(this@SettingsActivity).apply {
            // The bar has five positions, 0 to 4. For example, a stored volume of 3 shows as
            // progress 2, and dragging to progress 4 stores 5.
            max = 4  // 0-4 maps to volume 1-5
            // Progress is set before the change listener is attached, so this initial value is not
            // written back to the preferences.
            progress = prefs.alertVolume - 1
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // fromUser is ignored, so every progress change, by hand or in code, is stored
                    // at once and the label is updated to match.
                    prefs.alertVolume = progress + 1
                    volumeLabel.text = "Volume: ${progress + 1} / 5"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        addView(volumeLabel)
        addView(seekBar)
        addView(TextView(this@SettingsActivity).apply {
            text = "Adjusts beep duration and perceived loudness. Higher values produce longer, more prominent beeps."
            textSize = 12f
            setPadding(0, 8, 0, 0)
        })

        visibility = View.VISIBLE
    }

    private fun buildTestBeep() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, 8, 0, 8)

        val testButton = Button(this@SettingsActivity).apply {
            text = "Play Test Beeps"
            setOnClickListener { playTestBeeps() }
        }
        addView(testButton)

        // A zero-width view with weight 1 takes up the leftover width, which keeps the test button
        // at its natural size on the left.
        val spacer = View(this@SettingsActivity).apply {
            layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
        }
        addView(spacer)

        visibility = View.VISIBLE
    }

    private fun buildLizardLab() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 8, 0, 8)

        addView(TextView(this@SettingsActivity).apply {
            text = "WARNING: Lizard Mode plays a repeating beep for as long as you " +
                "stay in your easiest gear combination. Your riding partners will " +
                "almost certainly hate you. Only enable this if you are riding alone, " +
                "or with people who will find it funny."
            textSize = 13f
            setTextColor(Color.rgb(180, 60, 0))
            setPadding(0, 0, 0, 12)
        })

        addView(CheckBox(this@SettingsActivity).apply {
            text = "Enable Lizard Mode"
            textSize = 15f
            isChecked = prefs.lizardModeEnabled
            // The flag is stored as soon as the box is toggled; nothing else on this screen reads
            // it.
            setOnCheckedChangeListener { _, checked ->
                prefs.lizardModeEnabled = checked
            }
        })

        addView(Button(this@SettingsActivity).apply {
            text = "Test Sound"
            setPadding(0, 8, 0, 0)
            setOnClickListener { playLizardTest() }
        })
    }

    /**
     * Only the action is put on the Intent, with no extras, so the service picks what to play from
     * the action string alone.
     */
    private fun playLizardTest() {
        val serviceIntent = Intent(this, GearBeeperExtension::class.java).apply {
            action = GearBeeperExtension.ACTION_PLAY_LIZARD_TEST
        }
        startService(serviceIntent)
    }

    /**
     * Uses the same explicit-service pattern as playLizardTest; only the action constant differs.
     */
    private fun playTestBeeps() {
        // Ask the extension service to play test beeps
        val serviceIntent = Intent(this, GearBeeperExtension::class.java).apply {
            action = GearBeeperExtension.ACTION_PLAY_TEST_BEEPS
        }
        startService(serviceIntent)
    }

    private fun resetSettings() {
        // Preferences are cleared first so that the rebuilt controls read the reset values.
        prefs.reset()
        // recreate runs onCreate again and rebuilds every control; without it the widgets would
        // keep showing the old values after the reset.
        recreate()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is routed to back handling, which finishes this activity.
        onBackPressed()
        // Returning true marks the Up event as handled.
        return true
    }
}
