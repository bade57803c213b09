/*
 * Turns resolver addresses into port-53 socket addresses for direct queries on the underlying
 * network.
 */
package com.zalrelor.an.service

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

object UnderlyingDnsServers {
    /**
     * Unscoped link-local servers are dropped unless interfaceIndex is positive, and duplicates
     * are removed by host address after scoping.
     */
    fun select(servers: List<InetAddress>, interfaceIndex: Int?): List<InetSocketAddress> = servers.mapNotNull {
        when {
            it.isAnyLocalAddress || it.isLoopbackAddress || it.isMulticastAddress -> null
            // Link-local servers without a scope are only usable when bound to a known interface.
            it is Inet6Address && it.isLinkLocalAddress && it.scopeId == 0 ->
                interfaceIndex?.takeIf { index -> index > 0 }?.let { index ->
                    Inet6Address.getByAddress(null, it.address, index)
                }
            else -> it
        }
    }.distinctBy(InetAddress::getHostAddress).map { InetSocketAddress(it, 53) }
}
