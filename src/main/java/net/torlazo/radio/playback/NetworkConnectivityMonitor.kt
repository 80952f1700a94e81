package net.torlazo.radio.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Thin wrapper over [ConnectivityManager] that invokes the callback passed to [start]
 * whenever a network with internet capability becomes available.
 *
 * [start] registers the system callback only once; [stop] unregisters it and drops
 * the callback.
 */
class NetworkConnectivityMonitor(appContext: Context) {

    /**
     * The application context is kept so the monitor never holds on to a shorter-lived context.
     */
    private val appContext = appContext.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val registered = AtomicBoolean(false)
    private var onAvailable: (() -> Unit)? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // This can fire together with onCapabilitiesChanged for the same network, so the
            // listener may run more than once per connection.
            onAvailable?.invoke()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                onAvailable?.invoke()
            }
        }
    }

    fun start(onNetworkAvailable: () -> Unit) {
        // The listener is replaced before the registered check, so a repeated start() swaps
        // callbacks without registering the system callback twice.
        onAvailable = onNetworkAvailable
        if (!registered.compareAndSet(false, true)) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            connectivity.registerNetworkCallback(request, callback)
        } catch (_: Throwable) {
            // Registration failed; stay unregistered so a later start() can try again.
            registered.set(false)
        }
    }

    fun stop() {
        if (!registered.compareAndSet(true, false)) return
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
            // Unregister failures are ignored.
        }
        // The listener is cleared only when this call actually unregistered. A stop() while
        // unregistered leaves it in place.
        onAvailable = null
    }

    /**
     * Synchronous check whether the active network has internet capability.
     */
    fun isOnline(): Boolean {
        // No active network, or no capabilities for it, counts as offline.
        val net = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
