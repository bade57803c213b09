/*
 * Plain JUnit tests of the parts TProxyService wires together. LocalDnsForwarder runs against
 * loopback fake servers that echo each query with reply flags and an rcode, and the tests check
 * TunnelDnsPolicy's rewrites of config and tunnel settings, UnderlyingDnsServers filtering,
 * MobileNetworkEvents tracking and MobileNetworkSwitch's decisions and tokens.
 */
package com.zalrelor.an.service

import com.zalvavia.network.MANAGED_CONFIG
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicePartsTest {
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * The relay test expects the first two bytes, 0x12 0x34, back unchanged in every answer.
   */
  private val query = byteArrayOf(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)

  /** A DNS server on loopback that answers every query with [rcode], over UDP and TCP on one port. */
  private inner class FakeDns(rcode: Int) : Closeable {
    private val udp = DatagramSocket(0, loopback)
    // The TCP listener takes the UDP socket's port number, so one address serves both transports.
    private val tcp = ServerSocket(udp.localPort, 8, loopback)
    val address = InetSocketAddress(loopback, udp.localPort)
    // Sets the top bit of byte 2 and puts 0x80 or rcode in byte 3. For rcode 2, byte 3 becomes
    // 0x82, and the query's 0x01 in byte 2 becomes 0x81.
    private val answer = { q: ByteArray -> q.copyOf().also { it[2] = (q[2].toInt() or 0x80).toByte(); it[3] = (0x80 or rcode).toByte() } }

    init {
      // Closing the socket makes receive throw, and runCatching ends the daemon loop.
      thread(isDaemon = true) {
        runCatching {
          while (true) {
            val packet = DatagramPacket(ByteArray(512), 512).also(udp::receive)
            // packet.length trims the 512-byte buffer to the bytes actually received.
            val reply = answer(packet.data.copyOf(packet.length))
            udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
          }
        }
      }
      // Each TCP connection carries one query and is then closed.
      thread(isDaemon = true) { runCatching { while (true) tcp.accept().use { writeTcp(it, answer(readTcp(it))) } } }
    }

    override fun close() {
      udp.close()
      tcp.close()
    }
  }

  /**
   * Reads a two-byte big-endian length, then exactly that many bytes; writeTcp writes the same
   * framing.
   */
  private fun readTcp(socket: Socket) = DataInputStream(socket.getInputStream()).let { ByteArray(it.readUnsignedShort()).apply(it::readFully) }

  private fun writeTcp(socket: Socket, message: ByteArray) = DataOutputStream(socket.getOutputStream()).run {
    writeShort(message.size)
    write(message)
    flush()
  }

  /**
   * Takes the text after the first ':' of the endpoint as its port.
   */
  private fun port(forwarder: LocalDnsForwarder) = forwarder.endpoint.substringAfter(':').toInt()

  private fun udpQuery(forwarder: LocalDnsForwarder, message: ByteArray): ByteArray? = DatagramSocket().use {
    // Without a reply within three seconds the result is null, which the malformed-query test
    // relies on.
    it.soTimeout = 3_000
    it.send(DatagramPacket(message, message.size, loopback, port(forwarder)))
    val packet = DatagramPacket(ByteArray(512), 512)
    try {
      it.receive(packet)
      packet.data.copyOf(packet.length)
    } catch (_: SocketTimeoutException) {
      null
    }
  }

  private fun tcpQuery(forwarder: LocalDnsForwarder): ByteArray = Socket(loopback, port(forwarder)).use {
    writeTcp(it, query)
    readTcp(it)
  }

  @Test
  fun forwarderRelaysOverUdpAndTcpPastServfailAndRefused() {
    // SERVFAIL (2) and REFUSED (5) come before the working server, so an answer proves the
    // forwarder moved past both failures.
    val servers = listOf(FakeDns(2), FakeDns(5), FakeDns(0))
    val bound = AtomicInteger()
    // Each bind callback counts one upstream socket.
    LocalDnsForwarder(servers.map { it.address }, { bound.incrementAndGet() }, { bound.incrementAndGet() }).use { forwarder ->
      for (answer in listOf(udpQuery(forwarder, query)!!, tcpQuery(forwarder))) {
        assertEquals(0x1234, ((answer[0].toInt() and 0xff) shl 8) or (answer[1].toInt() and 0xff))
        // The low four bits of byte 3 are the rcode; 0 means the third server answered.
        assertEquals(0, answer[3].toInt() and 0x0f)
      }
    }
    // Three servers tried for each of two queries, one UDP and one TCP, gives 6 binds.
    assertEquals(6, bound.get())
    servers.forEach(FakeDns::close)
  }

  @Test
  fun forwarderAnswersServfailWhenAllFailAndDropsMalformedQueries() {
    val servers = listOf(FakeDns(2), FakeDns(5))
    LocalDnsForwarder(servers.map { it.address }, {}, {}).use { forwarder ->
      val expected = query.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x82.toByte() }
      assertArrayEquals(expected, udpQuery(forwarder, query))
      // Three bytes are too short for a query, so no reply comes and the timeout yields null.
      assertNull(udpQuery(forwarder, byteArrayOf(1, 2, 3)))
    }
    servers.forEach(FakeDns::close)
  }

  @Test
  fun tunnelDnsPolicyManagesOnlyTheForwarder() {
    val plain = JSONObject("""{"outbounds":[{"tag":"dns-out","protocol":"dns"}]}""")
    val settings = JSONObject("""{"includedRoutes":["0.0.0.0/0"],"dnsServers":["192.0.2.1"]}""")
    // A config without the managed forwarder passes through both calls as the very same objects.
    assertSame(plain, TunnelDnsPolicy.coreConfig(plain))
    assertSame(settings, TunnelDnsPolicy.systemSettings(settings, plain))

    val config = JSONObject(MANAGED_CONFIG)
    val once = TunnelDnsPolicy.coreConfig(config)
    val rules = once.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("rules")
    // The managed config ends up with four rules in this order, the last rejecting everything
    // else.
    assertEquals(
        """[{"action":"return","domain":["domain:resolver.arpa"],"rCode":0},""" +
            """{"action":"hijack","domain":["domain:example.com"],"qType":"1,28"},""" +
            """{"action":"return","qType":"64,65","domain":["domain:example.com"],"rCode":0},{"action":"reject"}]""",
        rules.toString())
    // Applying coreConfig twice gives the same text.
    assertEquals(once.toString(), TunnelDnsPolicy.coreConfig(once).toString())

    val twice = TunnelDnsPolicy.systemSettings(TunnelDnsPolicy.systemSettings(settings, config), config)
    // Applied twice, the route is still added once. replace undoes JSONArray's escaping of '/' as
    // "\/".
    assertEquals("""["0.0.0.0/0","198.18.0.2/32"]""", twice.getJSONArray("includedRoutes").toString().replace("\\/", "/"))
    assertEquals("""["198.18.0.2"]""", twice.getJSONArray("dnsServers").toString())
  }

  @Test
  fun underlyingDnsServersKeepUsableUnicastServers() {
    // Exercises the unspecified, loopback and multicast addresses, a duplicate, a link-local
    // address and a global one.
    val servers = listOf("0.0.0.0", "127.0.0.1", "224.0.0.1", "192.0.2.1", "192.0.2.1", "fe80::1", "2001:db8::1")
        .map(InetAddress::getByName)
    // With interface index 3, the link-local server is kept with scope %3; with index 0 it is
    // dropped.
    val scoped = UnderlyingDnsServers.select(servers, 3)
    assertEquals(listOf("192.0.2.1", "fe80:0:0:0:0:0:0:1%3", "2001:db8:0:0:0:0:0:1"), scoped.map { it.address.hostAddress })
    assertTrue(scoped.all { it.port == 53 })
    assertEquals(listOf("192.0.2.1", "2001:db8:0:0:0:0:0:1"), UnderlyingDnsServers.select(servers, 0).map { it.address.hostAddress })
  }

  @Test
  fun mobileNetworkEventsFollowOnlyTheCurrentNetwork() {
    val events = MobileNetworkEvents<String, String, String>()
    events.available("wifi")
    events.capabilitiesChanged("wifi", "caps")
    events.propertiesChanged("wifi", "props")
    // Events for a network other than the current one are ignored.
    events.capabilitiesChanged("cell", "other")
    events.lost("cell")
    // Another available for the current network keeps its capabilities and properties.
    events.available("wifi")
    assertEquals(listOf("wifi", "caps", "props"), listOf(events.network, events.capabilities, events.properties))
    events.available("cell")
    // A different network clears the old capabilities and properties.
    assertEquals(listOf("cell", null, null), listOf(events.network, events.capabilities, events.properties))
    events.lost("cell")
    assertNull(events.network)
  }

  @Test
  fun mobileNetworkSwitchDecidesAndDropsStaleWork() {
    val switch = MobileNetworkSwitch<String>()
    val home = MobileNetworkSnapshot("wifi", MobileNetworkConfig("wlan0", "wifi", listOf("192.0.2.1")))
    switch.seed(home)
    // Observing the seeded snapshot returns no token.
    assertNull(switch.observe(home))
    val moved = home.copy(network = "wifi2")
    val token = switch.observe(moved)!!
    assertTrue(switch.isCurrent(token))
    // Actions compare against the applied snapshot, still home here.
    assertEquals(MobileNetworkAction.NONE, switch.action(home, coreRunning = true))
    assertEquals(MobileNetworkAction.REBIND_DNS, switch.action(moved, coreRunning = true))
    // A moved network with the core stopped needs a full restart.
    assertEquals(MobileNetworkAction.RESTART_CORE, switch.action(moved, coreRunning = false))
    val changed = moved.copy(config = home.config.copy(dns = listOf("192.0.2.2")))
    // Changed DNS servers force a restart even while the core runs.
    assertEquals(MobileNetworkAction.RESTART_CORE, switch.action(changed, coreRunning = true))
    val later = switch.observe(changed)!!
    // A newer observe makes the older token stale.
    assertFalse(switch.isCurrent(token))
    switch.didApply(changed)
    // After didApply, changed is the baseline, so it gives NONE.
    assertEquals(MobileNetworkAction.NONE, switch.action(changed, coreRunning = true))
    switch.cancel()
    // cancel makes even the latest token stale.
    assertFalse(switch.isCurrent(later))
  }
}
