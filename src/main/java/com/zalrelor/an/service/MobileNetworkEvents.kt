/*
 * Follows a single network through callback-style events and ignores updates about any other
 * network. available switches to a new network and clears its stale capabilities and properties.
 * lost clears everything only when the lost network is the tracked one.
 */
package com.zalrelor.an.service

class MobileNetworkEvents<N : Any, C : Any, L : Any> {
    var network: N? = null
        private set
    var capabilities: C? = null
        private set
    var properties: L? = null
        private set

    fun available(next: N) {
        // A repeated available for the same network keeps the capabilities and properties already
        // received.
        if (network == next) return
        network = next
        capabilities = null
        properties = null
    }

    fun capabilitiesChanged(target: N, value: C) {
        if (network == target) capabilities = value
    }

    fun propertiesChanged(target: N, value: L) {
        if (network == target) properties = value
    }

    fun lost(target: N) {
        if (network != target) return
        network = null
        capabilities = null
        properties = null
    }
}
