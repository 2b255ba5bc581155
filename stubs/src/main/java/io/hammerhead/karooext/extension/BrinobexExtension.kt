// Stand-in for the Brinobex device SDK: the service base class that the device starts for an
// extension.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class BrinobexExtension(extension: String, version: String) : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
