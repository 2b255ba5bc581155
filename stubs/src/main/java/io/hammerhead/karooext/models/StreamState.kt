// Stand-in for the Brinobex device SDK: the states of a data stream from the device.
package io.hammerhead.karooext.models

sealed class StreamState {
    data class Streaming(val dataPoint: DataPoint) : StreamState()

    /** No data point: the device is still looking for the sensor. */
    data object Searching : StreamState()
}

/** One reading of a data type; [values] are keyed by field id. */
data class DataPoint(val dataTypeId: String, val values: Map<String, Double> = emptyMap())
