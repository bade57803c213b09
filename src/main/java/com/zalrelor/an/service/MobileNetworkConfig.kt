/*
 * Immutable record of one network's interface name, transport label and DNS server list.
 */
package com.zalrelor.an.service

data class MobileNetworkConfig(
    val interfaceName: String,
    val transport: String,
    val dns: List<String>,
)
