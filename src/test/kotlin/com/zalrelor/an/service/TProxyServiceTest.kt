/*
 * Robolectric tests that drive TProxyService through start intents, a Messenger status query, STOP
 * and fake network callbacks, with a shadowed VPN builder. They check the sequence of status
 * broadcasts, the run.json the service writes and the forwarder endpoint inside it. controller
 * keeps each started service so @After can destroy it.
 */
package com.zalrelor.an.service

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.zalvavia.network.ShadowVpnBuilder
import com.zalvavia.network.app
import com.zalvavia.network.awaitUntil
import com.zalvavia.network.configDir
import com.zalvavia.network.connectivity
import com.zalvavia.network.linkProperties
import com.zalvavia.network.startIntent
import com.zalvavia.network.startService
import com.zalvavia.network.statuses
import com.zalvavia.network.useNetwork
import com.zalvavia.network.wifi
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TProxyServiceTest {
  private var controller: ServiceController<TProxyService>? = null

  @After
  fun destroy() {
    controller?.destroy()
  }

  private fun start(intent: Intent = startIntent()): TProxyService = startService(intent).also { controller = it }.get()

  /**
   * startCore writes run.json into the config directory, which for these tests is the byrons
   * folder.
   */
  private fun coreConfig() = JSONObject(File(app.filesDir, "byrons/run.json").readText())

  /**
   * This is the rewriteAddress that startDns writes into the managed outbound.
   */
  private fun endpoint() = coreConfig().getJSONArray("outbounds").getJSONObject(0)
      .getJSONObject("settings").getString("rewriteAddress")

  @Test
  fun startRunsTheCoreWithDnsThroughTheForwarder() {
    useNetwork("192.0.2.53")
    val service = start()
    assertEquals(listOf("CONNECTING", "CONNECTED"), statuses())
    val rules = coreConfig().getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("rules")
    assertEquals("return", rules.getJSONObject(0).getString("action"))
    assertEquals(ReflectionHelpers.getField<LocalDnsForwarder>(service, "forwarder").endpoint, endpoint())
    // The tunnel's DNS server is the address that TunnelDnsPolicy.systemSettings puts in place.
    assertEquals(listOf("198.18.0.2"), ShadowVpnBuilder.established!!.dnsServers)
  }

  @Test
  fun startFailsWithoutAUsableNetworkOrConfig() {
    // With no DNS server on the network, start reports ERROR right after CONNECTING.
    useNetwork()
    start()
    assertEquals(listOf("CONNECTING", "ERROR"), statuses())
    useNetwork("192.0.2.53")
    // Without config.json, reading the file throws inside connect.
    val dir = configDir().apply { File(this, "config.json").delete() }
    start(startIntent(dir))
    assertEquals(listOf("CONNECTING", "ERROR", "CONNECTING", "ERROR"), statuses())
  }

  @Test
  fun stopAndStatusQuery() {
    useNetwork("192.0.2.53")
    val service = start()
    val replies = mutableListOf<String?>()
    val reply = Messenger(Handler(Looper.getMainLooper()) { replies += it.data.getString("status"); true })
    val binder = service.onBind(Intent(app, TProxyService::class.java).setAction("com.zalrelor.an.QUERY_STATUS"))
    // Code 1 is the status query; the answer arrives on the reply Messenger's main-looper handler.
    Messenger(binder).send(Message.obtain(null, 1).apply { replyTo = reply })
    awaitUntil { replies.isNotEmpty() }
    assertEquals(listOf("CONNECTED"), replies)

    // Sent straight to onStartCommand, so stop runs as it would for a STOP intent.
    service.onStartCommand(Intent(app, TProxyService::class.java).setAction("com.zalrelor.an.STOP"), 0, 2)
    awaitUntil { "DISCONNECTED" in statuses() }
    assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), statuses())
  }

  @Test
  fun networkChangesRebindOrRestartTheCore() {
    useNetwork("192.0.2.53")
    val service = start()
    // The single callback registered by the service's network monitor.
    val callback = shadowOf(connectivity).networkCallbacks.single()
    val first = endpoint()
    // Reports a new network with the given DNS server, then waits until the worker has applied it.
    val change = { netId: Int, dns: String ->
      val network = ShadowNetwork.newInstance(netId)
      callback.onAvailable(network)
      callback.onCapabilitiesChanged(network, wifi())
      callback.onLinkPropertiesChanged(network, linkProperties(dns))
      val switch = ReflectionHelpers.getField<MobileNetworkSwitch<*>>(service, "switch")
      awaitUntil { switch.applied?.network == network }
      // The monitor's snapshot of the new network: interface, transport and its DNS servers.
      assertEquals(MobileNetworkConfig("wlan0", "wifi", listOf(dns)), switch.applied?.config)
      // The network that the forwarder binds its upstream sockets to.
      assertEquals(network, ReflectionHelpers.getField(service, "network"))
    }
    // The same DNS server on a new network only rebinds, so the endpoint stays the same.
    change(7, "192.0.2.53")
    assertEquals(first, endpoint())
    // A different DNS server restarts the forwarder and core, giving a new endpoint.
    change(8, "192.0.2.54")
    assertNotEquals(first, endpoint())
    // Neither change broadcasts a new status.
    assertEquals(listOf("CONNECTING", "CONNECTED"), statuses())
  }
}
