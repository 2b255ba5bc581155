// Stand-in for the Brinobex device SDK: the device models.
package io.hammerhead.karooext.models

enum class HardwareType { K2, BRINOBEX }
