// Stand-in for Fabric, which no registry here serves. Crash reporting is an outside service: this
// takes the kits and sends nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Ignores the kits, which Fabric.with initializes.
     */
    fun with(context: Context, vararg kits: Any) = this
}
