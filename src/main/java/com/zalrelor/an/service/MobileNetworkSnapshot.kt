/*
 * Pairs a network handle with its config; equality compares both.
 */
package com.zalrelor.an.service

data class MobileNetworkSnapshot<N>(
    val network: N,
    val config: MobileNetworkConfig,
)
