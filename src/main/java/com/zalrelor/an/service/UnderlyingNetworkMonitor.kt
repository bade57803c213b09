/*
 * Tracks the system's best-matching non-VPN internet network and reports a summary of it
 * (interface name, transport kind and DNS resolvers) to the changed callback. Each
 * ConnectivityManager callback is applied to the shared events holder inside update, under the
 * object lock. After that, snapshot rebuilds the summary from the accumulated network,
 * capabilities and link properties, and passes null whenever that data is incomplete or
 * unsuitable. start registers the callback and close unregisters it, and any event that arrives
 * after close is dropped.
 */
package com.zalrelor.an.service

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.NetworkInterface

internal class UnderlyingNetworkMonitor(
    private val manager: ConnectivityManager,
    private val changed: (MobileNetworkSnapshot<Network>?) -> Unit,
) {
    /**
     * Holds the latest network, capabilities and link properties between callbacks, because each
     * callback brings only one of them.
     */
    private val events =
        MobileNetworkEvents<Network, NetworkCapabilities, LinkProperties>()
    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                update { it.available(network) }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                update { it.capabilitiesChanged(network, capabilities) }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) {
                update { it.propertiesChanged(network, properties) }
            }

            override fun onLost(network: Network) {
                update { it.lost(network) }
            }
        }
    /**
     * Once set by close it is never cleared, so update ignores any callback still in flight.
     */
    private var closed = false
    private var registered = false

    /**
     * Runs under the same lock as start and close, so an event cannot mutate events while close is
     * running. Every applied event triggers a fresh snapshot, even if the result is unchanged.
     */
    @Synchronized
    private fun update(event: (
        MobileNetworkEvents<Network, NetworkCapabilities, LinkProperties>
    ) -> Unit) {
        if (closed) {
            return
        }
        event(events)
        changed(
            snapshot(
                network = events.network,
                capabilities = events.capabilities,
                properties = events.properties,
            )
        )
    }

    @Synchronized
    fun start() {
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        // From API 31 the callbacks run on the main looper through the given handler. Older
        // releases fall back to requestNetwork without a handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.registerBestMatchingNetworkCallback(
                request,
                callback,
                Handler(Looper.getMainLooper()),
            )
        } else {
            manager.requestNetwork(request, callback)
        }
        registered = true
    }

    @Synchronized
    fun close() {
        closed = true
        if (registered) {
            // Exceptions are swallowed, so a failed unregister, such as one for a callback the
            // system no longer holds, cannot break shutdown.
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
        registered = false
    }

    companion object {
        fun snapshot(
            network: Network?,
            capabilities: NetworkCapabilities?,
            properties: LinkProperties?,
        ): MobileNetworkSnapshot<Network>? {
            // Any missing piece gives null. For example, capabilities that arrive before link
            // properties make the result null until onLinkPropertiesChanged fills them in.
            if (
                network == null ||
                capabilities == null ||
                properties == null ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            ) {
                return null
            }
            // A null or blank interface name gives no usable config, so the method reports null.
            val name = properties.interfaceName?.takeIf(String::isNotBlank)
                ?: return null
            // A lookup failure or an unknown interface leaves index null rather than throwing, and
            // select still receives it.
            val index = runCatching { NetworkInterface.getByName(name)?.index }
                .getOrNull()
            // An empty resolver list yields null, so a network without DNS is never reported.
            val resolvers =
                UnderlyingDnsServers.select(properties.dnsServers, index)
                    .takeIf { it.isNotEmpty() }
                    ?: return null
            // Order decides ties: a network with both Wi-Fi and cellular transports is reported as
            // "wifi".
            val type =
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        "wifi"

                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) -> "cellular"

                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ) -> "ethernet"

                    else -> "other"
                }
            val config =
                MobileNetworkConfig(
                    interfaceName = name,
                    transport = type,
                    dns = resolvers.map { it.address.hostAddress!! },
                )
            return MobileNetworkSnapshot(network = network, config = config)
        }
    }
}
