/*
 * Shows a status screen that connects to the Brinobex system service and displays the live front
 * and rear gear positions, with a warning when the rear sits at one of the cassette ends. onCreate
 * builds the whole view tree in code and creates the service object. onStart launches a
 * main-thread coroutine that connects and then collects the shifting-gear stream into the text
 * views. onStop cancels that coroutine and disconnects, so each start/stop pair opens and closes
 * one connection. statusText and gearText are assigned in onCreate and written by the collector,
 * so onCreate must run before onStart.
 */
package tech.brinobex.gearbeeper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.hammerhead.karooext.BrinobexSystemService
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

class GearBeeperActivity : AppCompatActivity() {

    private lateinit var brinobexSystem: BrinobexSystemService
    private lateinit var statusText: TextView
    private lateinit var gearText: TextView
    /**
     * Holds the coroutine started in onStart so onStop can cancel it; it is null while the
     * activity is stopped.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }

        val titleText = TextView(this).apply {
            text = "GearBeeper"
            textSize = 24f
            setPadding(0, 0, 0, 4)
        }

        val subtitleText = TextView(this).apply {
            text = getString(R.string.app_subtitle)
            textSize = 14f
            setPadding(0, 0, 0, 8)
        }

        val copyrightText = TextView(this).apply {
            text = getString(R.string.app_copyright)
            textSize = 12f
            setPadding(0, 0, 0, 32)
        }

        statusText = TextView(this).apply {
            text = "Connecting to Brinobex…"
            textSize = 16f
        }

        gearText = TextView(this).apply {
            text = "Waiting for gear data…"
            textSize = 16f
            setPadding(0, 24, 0, 0)
        }

        val settingsBtn = Button(this).apply {
            text = "⚙ Settings"
            textSize = 14f
            setPadding(0, 24, 0, 0)
            setOnClickListener {
                startActivity(Intent(this@GearBeeperActivity, SettingsActivity::class.java))
            }
        }

        layout.addView(titleText)
        layout.addView(subtitleText)
        layout.addView(copyrightText)
        layout.addView(statusText)
        layout.addView(gearText)
        layout.addView(settingsBtn)

        // Wrap in a ScrollView so the content can scroll.
        val scrollView = ScrollView(this).apply {
            addView(layout)
        }
        setContentView(scrollView)

        brinobexSystem = BrinobexSystemService(this)
    }

    override fun onStart() {
        super.onStart()
        job = CoroutineScope(Dispatchers.Main).launch {

            brinobexSystem.connect { connected ->
                statusText.text = if (connected) "✓ Connected to Brinobex" else "✗ Disconnected"
            }

            // mapNotNull drops every state that is not Streaming, so gearText keeps its last value
            // until the next data point arrives.
            brinobexSystem.streamDataFlow("TYPE_SHIFTING_GEARS_ID")
                .mapNotNull { (it as? StreamState.Streaming)?.dataPoint }
                .collect { dp ->
                    val front    = dp.values["FIELD_SHIFTING_FRONT_GEAR_ID"]?.toInt()
                    val frontMax = dp.values["FIELD_SHIFTING_FRONT_GEAR_MAX_ID"]?.toInt()
                    val rear     = dp.values["FIELD_SHIFTING_REAR_GEAR_ID"]?.toInt()
                    val rearMax  = dp.values["FIELD_SHIFTING_REAR_GEAR_MAX_ID"]?.toInt()

                    // If any of the four gear fields is absent, the screen shows "No shifting data
                    // available" instead of a partial reading.
                    if (front != null && frontMax != null && rear != null && rearMax != null) {
                        val warning = when {
                            // With a single chainring, only the two absolute ends warn: for
                            // example rear 11/11 gives "Small cog end", rear 1/11 gives "Large cog
                            // end", and anything between gives no warning.
                            frontMax == 1 -> when {
                                rear == rearMax -> "⚠ Small cog end"
                                rear == 1       -> "⚠ Large cog end"
                                else            -> null
                            }
                            // Branch order matters: front 2/2 with rear 1/11 fails this test and
                            // falls to the "Large cog end" check; front 1/2 with rear 10/11
                            // reaches the "Effective small cog end" check.
                            front > 1 && rear == rearMax -> "⚠ Small cog end"
                            rear == 1 -> "⚠ Large cog end"
                            front == 1 && rear == rearMax - 1 -> "⚠ Effective small cog end"
                            else -> null
                        }
                        gearText.text = buildString {
                            append("Front: $front/$frontMax  Rear: $rear/$rearMax")
                            // When there is no warning, " — mid-cassette" is appended to the same
                            // line rather than added on a new line.
                            if (warning != null) append("\n$warning") else append(" — mid-cassette")
                        }
                    } else {
                        gearText.text = "No shifting data available"
                    }
                }
        }
    }

    override fun onStop() {
        // The collector is cancelled before the service disconnects, so no further data point can
        // update the views after onStop.
        job?.cancel()
        job = null
        brinobexSystem.disconnect()
        super.onStop()
    }
}
