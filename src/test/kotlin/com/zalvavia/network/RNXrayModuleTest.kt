/*
 * Robolectric tests of RNXrayModule, taken from the React host of a launched MainActivity. Each
 * test calls a module method through `call` or a TestPromise and checks its value or error code.
 * They cover VPN consent and service intents, status by bound query and broadcast, folders, the
 * core version, traffic speed, keep-alive screens, sign-in errors and diagnostic probes.
 */
package com.zalvavia.network

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.ReadableMap
import com.zalrelor.an.service.TProxyService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import libXray.LibXray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class RNXrayModuleTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var module: RNXrayModule
  /**
   * The config folder the module passes to the service as CONFIG_DIR.
   */
  private val home get() = File(app.filesDir, "byrons")

  @Before
  fun launch() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    module = app.reactHost.currentReactContext.getNativeModule("RNXrayModule") as RNXrayModule
  }

  private fun map(promise: TestPromise) = (promise.value as ReadableMap).toHashMap()

  @Test
  fun xrayStartAsksForConsentThenStartsTheService() {
    // A null prepare result means consent is already given, so the service starts at once.
    ShadowVpnService.setPrepareResult(null)
    assertEquals("CONNECTING", call(module::xrayStart).value)
    val started = shadowOf(app).nextStartedService
    assertEquals("com.zalrelor.an.START", started.action)
    assertEquals(home.path, started.getStringExtra("CONFIG_DIR"))

    // With consent needed, the module opens the consent activity and settles only after its
    // result.
    ShadowVpnService.setPrepareResult(Intent("consent"))
    for ((result, expected) in listOf(Activity.RESULT_OK to "CONNECTING", Activity.RESULT_CANCELED to "PERMISSION_DENIED")) {
      val promise = TestPromise().also(module::xrayStart)
      val request = shadowOf(controller.get()).nextStartedActivityForResult
      assertEquals(24, request.requestCode)
      shadowOf(controller.get()).receiveResult(request.intent, result, null)
      awaitUntil { promise.settled }
      // A granted consent gives the value CONNECTING; a refusal gives the error code
      // PERMISSION_DENIED.
      assertEquals(expected, promise.value ?: promise.code)
    }
    controller.pause().stop().destroy()
    // With the activity destroyed, no consent screen can be shown.
    assertEquals("NO_ACTIVITY", call(module::xrayStart).code)
  }

  @Test
  fun xrayStopSendsStop() {
    // Resolves at once with DISCONNECTING and sends the STOP intent.
    assertEquals("DISCONNECTING", call(module::xrayStop).value)
    assertEquals("com.zalrelor.an.STOP", shadowOf(app).nextStartedService.action)
  }

  @Test
  fun getXrayStatusAsksTheRunningService() {
    // With no service running, the module answers DISCONNECTED without binding.
    assertEquals("DISCONNECTED", call(module::getXrayStatus).value)
    useNetwork("192.0.2.53")
    val service = startService()
    try {
      // Marks the service as running so the module binds, then routes that bind to the service's
      // real Messenger binder.
      setServiceRunning(true)
      val query = Intent(app, TProxyService::class.java).setAction("com.zalrelor.an.QUERY_STATUS")
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          query, ComponentName(app, TProxyService::class.java), service.get().onBind(query))
      assertEquals("CONNECTED", call(module::getXrayStatus).value)
    } finally {
      service.destroy()
    }
  }

  @Test
  fun serviceStatusBroadcastsReachJavaScript() {
    val events = mutableListOf<Pair<Any?, Any?>>()
    // Records each event's name and its status field.
    module.setEventEmitterCallback(CxxCallbackImpl { events += it[0] to (it[1] as ReadableMap).toHashMap()["status"] })
    app.sendBroadcast(Intent("com.zalrelor.an.VPN_STATUS").setPackage(app.packageName).putExtra("status", "CONNECTED"))
    // A broadcast with no status extra reaches JavaScript as UNKNOWN.
    app.sendBroadcast(Intent("com.zalrelor.an.VPN_STATUS").setPackage(app.packageName))
    awaitUntil { events.size == 2 }
    assertEquals(listOf("onXrayChange" to "CONNECTED", "onXrayChange" to "UNKNOWN"), events)
    // Once the host is destroyed, later broadcasts produce no event.
    app.reactHost.destroy()
    app.sendBroadcast(Intent("com.zalrelor.an.VPN_STATUS").setPackage(app.packageName).putExtra("status", "ERROR"))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, events.size)
  }

  @Test
  fun configAndAssetsFolders() {
    assertEquals(home.path, call(module::getConfigDir).value)
    assertEquals(File(home, "assets").path, call(module::getAssetsDir).value)
    // A plain file where the assets folder should be makes folder creation fail.
    File(home, "assets").apply { delete(); writeText("") }
    assertEquals("CREATE_DIR_FAILED", call(module::getAssetsDir).code)
  }

  @Test
  fun getXrayVersionAsksTheCore() {
    // The expected version comes straight from the core.
    val core = JSONObject(LibXray.invoke("""{"apiVersion":3,"method":"xrayVersion"}"""))
    assertEquals(core.getJSONObject("data").getString("version"), call(module::getXrayVersion).value)
  }

  @Test
  fun networkSpeedIsTheCountersRate() {
    // Sets the device's total byte counters, then reads the speed.
    val sample = { rx: Int, tx: Int ->
      ShadowTrafficStats.setTotalRxBytes(rx)
      ShadowTrafficStats.setTotalTxBytes(tx)
      map(call(module::getNetworkSpeed)).let { listOf(it["downloadSpeed"], it["uploadSpeed"]) }
    }
    // The first sample has nothing to compare with, so both speeds are 0.
    assertEquals(listOf(0.0, 0.0), sample(1_000, 500))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    // 500 ms later, rx rose by 1,000 and tx by 500, giving 2,000 and 1,000 bytes per second.
    assertEquals(listOf(2_000.0, 1_000.0), sample(2_000, 1_000))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    // rx fell from 2,000 to 100 and tx did not move, so both speeds are 0.
    assertEquals(listOf(0.0, 0.0), sample(100, 1_000))
  }

  @Test
  fun keepAliveStatusFollowsTheService() {
    val status = map(call(module::getAndroidKeepAliveStatus))
    assertEquals(
        setOf("brand", "keepAliveRunning", "vpnRunning", "notificationEnabled", "batteryOptimizationIgnored", "autoStartManagementSupported"),
        status.keys)
    assertEquals(false, status["vpnRunning"])
    // vpnRunning follows whether the service is running.
    setServiceRunning(true)
    assertEquals(true, map(call(module::getAndroidKeepAliveStatus))["vpnRunning"])
  }

  @Test
  fun keepAliveSettingsOpenTheRightScreen() {
    // A brand and an installed auto-start activity make "autoStart" open that component; "other"
    // opens the app details screen.
    ShadowBuild.setBrand("Xiaomi")
    val vendor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
    val opened = listOf("notification", "battery", "autoStart", "other").map { target ->
      assertEquals(true, call { module.openAndroidKeepAliveSettings(target, it) }.value)
      shadowOf(app).nextStartedActivity.let { it.component?.className ?: it.action }
    }
    assertEquals(
        listOf(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            vendor.className,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
        opened)
  }

  @Test
  fun weComSignInNeedsRegistrationAndMapsTheAnswer() {
    val authorize = { call { module.authorizeWxWork("state", "scope", it) } }
    assertEquals(0, call(module::isWxWorkInstalled).value)
    // Before registration, sign-in fails with CONFIG_ERROR.
    assertEquals("CONFIG_ERROR", authorize().code)
    assertEquals(1, call { module.registerWxWork("wwauth", "corp", "agent", it) }.value)
    // Once registered, sign-in fails with one message while the app is absent and another after it
    // is installed.
    assertEquals("登录失败", authorize().message)
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.wework" })
    assertEquals(1, call(module::isWxWorkInstalled).value)
    assertEquals("取消登录", authorize().message)
  }

  @Test
  fun diagnosticProbesOnThisMachine() {
    val probe = { request: String -> call { module.diagnosticProbe(request, it) } }
    val result = { request: String -> JSONObject(probe(request).value as String) }
    // A DNS probe of localhost must find at least one IPv4 address.
    assertTrue(result("""{"id":"d","kind":"dns","host":"localhost"}""").getInt("ipv4") > 0)
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use {
      assertTrue(result("""{"id":"t","kind":"tcp","host":"127.0.0.1","port":${it.localPort}}""").getBoolean("connected"))
    }
    assertTrue(result("""{"id":"e","kind":"environment"}""").has("permission"))
    assertEquals("INVALID_PROBE", probe("not json").code)
    assertEquals("INVALID_PROBE", probe("""{"id":"","kind":"dns","host":"localhost"}""").code)
    // An https probe with no allowedUrls, run before any server listens, fails with PROBE_FAILED.
    assertEquals("PROBE_FAILED", probe("""{"id":"u","kind":"http","url":"https://127.0.0.1/"}""").code)

    // An https server on this machine that answers in plain text, or not at all while held.
    val held = Collections.synchronizedList(mutableListOf<Socket>())
    val hold = AtomicBoolean(false)
    val server = ServerSocket(443, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
      runCatching {
        // Every accepted socket is kept. While hold is false, the server reads and answers in
        // plain text, so the https handshake fails with the TLS code.
        while (true) server.accept().also { held += it }.takeUnless { hold.get() }?.apply {
          getInputStream().read(ByteArray(512))
          getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".toByteArray())
          shutdownOutput()
        }
      }
    }
    val http = """{"id":"h","kind":"http","url":"https://127.0.0.1/","allowedUrls":["https://127.0.0.1/"]}"""
    assertEquals("TLS", probe(http).code)
    // From now on connections are accepted but never answered, so the next probe blocks until it
    // is cancelled.
    hold.set(true)
    // Its own id: the finished probe's cleanup may still be removing the hooks stored under "h".
    val blocked = TestPromise().also { module.diagnosticProbe(http.replace("\"h\"", "\"c\""), it) }
    // The second accepted socket shows the blocked probe has connected.
    awaitUntil { held.size >= 2 }
    // Cancelling resolves with null and rejects the blocked probe with CANCELLED.
    assertNull(call { module.cancelDiagnosticProbe("c", it) }.value)
    assertEquals("CANCELLED", blocked.code)
    // Closing the server ends the accept loop, and closing the held sockets releases both
    // connections.
    server.close()
    held.forEach(Socket::close)
  }
}
