package net.torlazo.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.torlazo.radio.tv.TvMemoryPolicy

/**
 * Debug builds only: the application registers it for "com.example.radio.debug.FORCE_LOW_RAM".
 * The boolean extra [EXTRA_ENABLED] (default true) turns the simulated low-RAM class on or off.
 */
class ForceLowRamReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TvMemoryPolicy.setDebugForceLowRam(intent.getBooleanExtra(EXTRA_ENABLED, true))
    }

    companion object {
        const val EXTRA_ENABLED = "enabled"
    }
}
