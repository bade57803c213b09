package com.zalvavia.network

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import com.facebook.react.bridge.Promise
import com.zalrelor.an.service.TProxyService
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** Runs the main looper until [done], for work that other threads post to it. */
fun awaitUntil(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("timed out", System.currentTimeMillis() < end)
    Thread.sleep(5)
  }
}

/** Plays JavaScript's side of a call: the promise that the module settles. */
class TestPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String?, message: String?) {
    this.code = code
    this.message = message
    settled = true
  }
}

fun call(method: (Promise) -> Unit): TestPromise = TestPromise().also { method(it); awaitUntil { it.settled } }

/** The statuses that TProxyService has broadcast so far. */
fun statuses(): List<String?> = shadowOf(app).broadcastIntents
    .filter { it.action == "com.zalrelor.an.VPN_STATUS" }
    .map { it.getStringExtra("status") }

fun setServiceRunning(running: Boolean) {
  val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, TProxyService::class.java) }
  shadowOf(app.getSystemService(ActivityManager::class.java)!!).setServices(if (running) listOf(info) else emptyList())
}

val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

fun wifi(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
  shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
  shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** Gives the active network Wi-Fi with the given DNS servers; without them it has no link properties. */
fun useNetwork(vararg dns: String): Network {
  val network = connectivity.activeNetwork!!
  shadowOf(connectivity).setNetworkCapabilities(network, wifi())
  shadowOf(connectivity).setLinkProperties(network, if (dns.isEmpty()) null else linkProperties(*dns))
  return network
}

fun linkProperties(vararg dns: String) = LinkProperties().apply {
  interfaceName = "wlan0"
  dns.forEach { addDnsServer(InetAddress.getByName(it)) }
}

/** A core config with the managed DNS forwarder. */
const val MANAGED_CONFIG =
    """{"routing":{"rules":[{"ruleTag":"zalvavia:managed:desktop-tun-dns","port":"53","outboundTag":"dns-out"}]},
      "outbounds":[{"tag":"dns-out","protocol":"dns","settings":{"rewriteAddress":"192.0.2.1:53",
      "rules":[{"action":"hijack","domain":["domain:example.com"]},{"action":"reject"}]}}]}"""

/** The config folder, as the JavaScript side writes it. */
fun configDir(): File = File(app.filesDir, "byrons").apply {
  mkdirs()
  File(this, "config.json").writeText(MANAGED_CONFIG)
  File(this, "system.json").writeText(
      """{"addresses":["10.10.0.2/24"],"includedRoutes":["0.0.0.0/0"],"dnsServers":["192.0.2.1"],
        "ipv6DnsServers":["2001:db8::1"],"mtu":1400}""")
}

/** Starts TProxyService as Android does and waits for its second status: CONNECTED or ERROR. */
fun startService(intent: Intent = startIntent()): ServiceController<TProxyService> {
  val before = statuses().size
  return Robolectric.buildService(TProxyService::class.java, intent).create().startCommand(0, 1)
      .also { awaitUntil { statuses().size >= before + 2 } }
}

fun startIntent(dir: File = configDir()): Intent =
    Intent(app, TProxyService::class.java).setAction("com.zalrelor.an.START").putExtra("CONFIG_DIR", dir.path)

/**
 * Plays the device's part that Robolectric lacks: the system's package check of the builder, and
 * establish() handing back a file's descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @RealObject lateinit var builder: VpnService.Builder

  @Implementation
  fun verifyApp(packageName: String) = Unit

  @Implementation
  fun establish(): ParcelFileDescriptor {
    established = ReflectionHelpers.getField(builder, "mConfig")
    return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    var established: VpnConfig? = null
  }
}
