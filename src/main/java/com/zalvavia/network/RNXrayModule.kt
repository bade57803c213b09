/*
 * Bridges JavaScript calls to a native Xray-based VPN service and to the WWAPI login SDK. Start
 * and stop requests become intents sent to TProxyService. That service's status broadcasts are
 * caught by a receiver registered in init and forwarded to JavaScript through emitOnXrayChange
 * until invalidate unregisters it. The directory from getHomeDir is shared: it is handed to the
 * service and is the parent of the assets directory. Network speed comes from three sample fields
 * that each getNetworkSpeed call overwrites. WWAPI authorization reads the schema, corpId and
 * agentId fields, which registerWxWork must set first.
 */
package com.zalvavia.network

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.zalrelor.an.service.TProxyService
import com.zalrelor.an.service.VpnStatusClient
import com.tencent.wework.api.IWWAPI
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.WWAuthMessage

import java.io.File

import libXray.LibXray

import org.json.JSONObject

@ReactModule(name = RNXrayModule.NAME)
class RNXrayModule(
    reactContext: ReactApplicationContext
) : NativeXraySpec(reactContext) {

    /**
     * These hold the previous TrafficStats totals and their elapsedRealtime time. All are null
     * until the first getNetworkSpeed call, which is why that first call reports zero speeds.
     */
    private var lastDownloadBytes: Long? = null
    private var lastUploadBytes: Long? = null
    private var lastNetworkSampleTimeMs: Long? = null

    /**
     * These stay empty until registerWxWork passes non-null values, and authorizeWxWork refuses to
     * run while any of the three is empty.
     */
    private var mSchema: String = ""   // 注册的Schema
    private var mCorpId: String = ""   // 授权方的corpId
    private var mAgentId: String = ""  // 授权方应用id

    // 创建接口实例
    private val wwApi: IWWAPI
    /**
     * Created in init after the receiver is registered and closed in invalidate; both probe
     * methods only delegate to it.
     */
    private val diagnosticProbes: DiagnosticProbes

    // 持久化接收器，负责接收来自Service的状态更新
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        // Runs for each VPN_STATUS broadcast. A missing intent or status extra is reported as
        // UNKNOWN, and any exception while emitting is swallowed so a broadcast cannot crash the
        // app.
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                val status = intent?.getStringExtra("status") ?: "UNKNOWN"
                val event = Arguments.createMap()
                event.putString("status", status)
                // 给JS端发送事件
                emitOnXrayChange(event)
            } catch (e: Exception) {
                // 发送事件失败
            }
        }
    }

    init {
        wwApi = WWAPIFactory.createWWAPI(reactContext)
        // 注册VPN状态广播接收器
        val filter = IntentFilter("com.zalrelor.an.VPN_STATUS")
        // From Android 13 the export flag is passed to registerReceiver directly; older versions
        // go through ContextCompat with the same NOT_EXPORTED flag, so other apps cannot deliver
        // to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(vpnStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(
                reactContext,
                vpnStatusReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        diagnosticProbes = DiagnosticProbes(reactContext)
    }

    override fun getName(): String {
        return NAME
    }

    override fun diagnosticProbe(input: String, promise: Promise) {
        // The raw input string and the promise are both handed over, so DiagnosticProbes.run
        // decides when and how the promise settles.
        diagnosticProbes.run(input, promise)
    }

    override fun cancelDiagnosticProbe(id: String, promise: Promise) {
        diagnosticProbes.cancel(id)
        // Resolves with null as soon as the cancel is requested, without waiting for the probe to
        // end.
        promise.resolve(null)
    }

    /**
     * Probes are closed first. The receiver is then unregistered inside runCatching, so an
     * unregister that throws cannot stop super.invalidate from running.
     */
    override fun invalidate() {
        diagnosticProbes.close()
        runCatching {
            reactApplicationContext.unregisterReceiver(vpnStatusReceiver)
        }
        super.invalidate()
    }

    override fun xrayStop(promise: Promise?) {
        // 向Service发送停止命令
        try {
            // The stop goes through the service itself as a STOP action, so the promise only
            // reports DISCONNECTING; the final state arrives later as a status broadcast.
            val intent = Intent(reactApplicationContext, TProxyService::class.java).apply {
                // 停止服务的Action
                action = "com.zalrelor.an.STOP"
            }
            // 启动服务
            reactApplicationContext.startService(intent)
            promise?.resolve("DISCONNECTING")
        } catch (e: Exception) {
            promise?.reject("STOP_FAILED", e.message)
        }
    }

    override fun xrayStart(promise: Promise?) {
        // VPN consent is shown as an activity result, so a current activity is required. The home
        // directory is checked up front so a failure is reported before any consent dialog.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise?.reject("NO_ACTIVITY", "Activity 不存在")
            return
        }

        val homeDir = getHomeDir()
        if (homeDir == null) {
            promise?.reject("CREATE_DIR_FAILED", "无法创建目录")
            return
        }

        // 准备成功后请求 VPN 权限
        val intent = VpnService.prepare(reactApplicationContext.currentActivity)
        // prepare returns an intent only while VPN consent is still missing; null means consent is
        // already held, and the start proceeds at once.
        if (intent != null) {
            // This is a one-shot listener. Only results with request code 24 are handled, and it
            // removes itself after the first such result so later results cannot start the VPN
            // again.
            val listener = object : ActivityEventListener {
                override fun onNewIntent(intent: Intent) {}

                override fun onActivityResult(
                    activity: Activity,
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {
                    if (requestCode == 24) {
                        if (resultCode == Activity.RESULT_OK) {
                            // 权限通过，开始准备资源
                            prepareAssetsAndStart(promise)
                        } else {
                            promise?.reject("PERMISSION_DENIED", "用户拒绝了 VPN 权限")
                        }
                        reactApplicationContext.removeActivityEventListener(this)
                    }
                }

            }
            // The listener is added before the consent activity is launched so its result cannot
            // be missed.
            reactApplicationContext.addActivityEventListener(listener)
            reactApplicationContext.currentActivity?.startActivityForResult(intent, 24)
        } else {
            // 已经有权限，开始准备资源
            prepareAssetsAndStart(promise)
        }
    }

    /**
     * 从 APP 内部立即查询 VPN 真实的实时状态
     */
    override fun getXrayStatus(promise: Promise?) {
        // Asks the running service directly rather than relying on the last broadcast, then
        // resolves with the returned status or rejects with STATUS_FAILED.
        VpnStatusClient.query(reactApplicationContext) { result ->
            result.fold(
                onSuccess = { status ->
                    promise?.resolve(status)
                },
                onFailure = { e ->
                    promise?.reject("STATUS_FAILED", e.message)
                }
            )
        }
    }

    override fun getConfigDir(promise: Promise?) {
        val dir = getHomeDir()
        if (dir != null) {
            promise?.resolve(dir)
        } else {
            promise?.reject("CREATE_DIR_FAILED", "无法创建目录")
        }
    }

    override fun getAssetsDir(promise: Promise?) {
        val homeDir = getHomeDir()

        val dir = homeDir?.let {
            File(it, "assets")
        }

        // Rejects when the home directory is null, or when assets is neither an existing directory
        // nor creatable.
        if (dir == null || (!dir.isDirectory && !dir.mkdirs())) {
            promise?.reject("CREATE_DIR_FAILED", "无法创建目录")
            return
        }

        promise?.resolve(dir.absolutePath)
    }

    override fun getXrayVersion(promise: Promise?) {
        try {
            // LibXray is driven through a JSON request naming the API version and the method, and
            // it answers with success, error and data fields.
            val request = JSONObject()
                .put("apiVersion", LIBXRAY_API_VERSION)
                .put("method", "xrayVersion")
            val response = JSONObject(LibXray.invoke(request.toString()))
            // A false or missing success flag is turned into an exception, so the catch rejects
            // with the library's error text.
            if (!response.optBoolean("success", false)) {
                throw IllegalStateException(response.optString("error", "Xray version failed"))
            }
            // Resolves an empty string when data or version is absent.
            promise?.resolve(response.optJSONObject("data")?.optString("version").orEmpty())
        } catch (e: Exception) {
            promise?.reject("XRAY_VERSION_FAILED", e.message)
        }
    }

    /**
     * 获取当前网络下载和上传速度
     */
    override fun getNetworkSpeed(promise: Promise?) {
        try {
            val totalRx = TrafficStats.getTotalRxBytes()
            val totalTx = TrafficStats.getTotalTxBytes()
            val now = SystemClock.elapsedRealtime()

            // When the device cannot report totals, zeros are returned and the stored sample is
            // left unchanged.
            if (totalRx == TrafficStats.UNSUPPORTED.toLong() ||
                totalTx == TrafficStats.UNSUPPORTED.toLong()
            ) {
                promise?.resolve(createNetworkSpeedMap(0.0, 0.0, now))
                return
            }

            val previousRx = lastDownloadBytes
            val previousTx = lastUploadBytes
            val previousTime = lastNetworkSampleTimeMs
            // The new sample is stored before it is checked, so even a rejected interval becomes
            // the baseline for the next call.
            lastDownloadBytes = totalRx
            lastUploadBytes = totalTx
            lastNetworkSampleTimeMs = now

            // Zeros are returned on the first call, when the clock has not advanced, after a gap
            // over NETWORK_SPEED_STALE_MS, or when a counter went down (for example, after a
            // counter reset).
            if (
                previousRx == null ||
                previousTx == null ||
                previousTime == null ||
                now <= previousTime ||
                now - previousTime > NETWORK_SPEED_STALE_MS ||
                totalRx < previousRx ||
                totalTx < previousTx
            ) {
                promise?.resolve(createNetworkSpeedMap(0.0, 0.0, now))
                return
            }

            val intervalMs = now - previousTime
            // Results are in bytes per second: 1,500,000 new bytes over 1,000 ms give 1,500,000.0,
            // and the same bytes over 500 ms give 3,000,000.0.
            val downloadSpeed = (totalRx - previousRx).coerceAtLeast(0L) * 1_000.0 / intervalMs
            val uploadSpeed = (totalTx - previousTx).coerceAtLeast(0L) * 1_000.0 / intervalMs

            promise?.resolve(
                createNetworkSpeedMap(
                    downloadSpeed,
                    uploadSpeed,
                    now
                )
            )
        } catch (e: Exception) {
            promise?.reject("NETWORK_SPEED_FAILED", e.message)
        }
    }

    override fun getAndroidKeepAliveStatus(promise: Promise?) {
        try {
            // Each entry is cast to its expected type. A missing key or a wrong type throws, and
            // the catch turns that into KEEPALIVE_STATUS_FAILED.
            val status = BackgroundProtectionManager.getStatus(reactApplicationContext)
            val result = Arguments.createMap().apply {
                putString("brand", status["brand"] as String)
                putBoolean("keepAliveRunning", status["keepAliveRunning"] as Boolean)
                putBoolean("vpnRunning", status["vpnRunning"] as Boolean)
                putBoolean("notificationEnabled", status["notificationEnabled"] as Boolean)
                putBoolean("batteryOptimizationIgnored", status["batteryOptimizationIgnored"] as Boolean)
                putBoolean("autoStartManagementSupported", status["autoStartManagementSupported"] as Boolean)
            }
            promise?.resolve(result)
        } catch (e: Exception) {
            promise?.reject("KEEPALIVE_STATUS_FAILED", e.message)
        }
    }

    override fun openAndroidKeepAliveSettings(target: String?, promise: Promise?) {
        try {
            // A null target is passed as an empty string, and the promise resolves with whatever
            // openSettings returns.
            promise?.resolve(
                BackgroundProtectionManager.openSettings(reactApplicationContext, target.orEmpty())
            )
        } catch (e: Exception) {
            promise?.reject("KEEPALIVE_OPEN_SETTINGS_FAILED", e.message)
        }
    }

    override fun isWxWorkInstalled(promise: Promise?) {
        // Reports 1 or 0 rather than a boolean.
        if (wwApi.isWWAppInstalled) {
            promise?.resolve(1)
        } else {
            promise?.resolve(0)
        }
    }

    // 应用私有目录下的配置目录，无法创建时返回 null
    fun getHomeDir(): String? {
        // An existing byrons entry is reused as is; null comes back only when it is missing and
        // mkdirs fails.
        val dir = File(reactApplicationContext.filesDir, "byrons")
        if (!dir.exists() && !dir.mkdirs()) return null
        return dir.absolutePath
    }

    override fun registerWxWork(appid: String?, corpId: String?, agentId: String?, promise: Promise?) {
        try {
            // Only non-null arguments overwrite the stored values, so earlier values survive a
            // call with nulls. registerApp still receives appid as given, and its boolean result
            // becomes 1 or 0.
            if (appid != null) mSchema = appid
            if (corpId != null) mCorpId = corpId
            if (agentId != null) mAgentId = agentId
            
            if (wwApi.registerApp(appid)) {
                promise?.resolve(1)
            } else {
                promise?.resolve(0)
            }
        } catch (e: Exception) {
            promise?.reject("REGISTER_ERROR", e.message)
        }
    }

    override fun authorizeWxWork(state: String?, scope: String?, promise: Promise?) {
        // Rejects without contacting the SDK unless registerWxWork has already filled all three
        // values.
        if (mSchema.isEmpty() || mCorpId.isEmpty() || mAgentId.isEmpty()) {
            promise?.reject("CONFIG_ERROR", "请先调用 registerApp 初始化配置")
            return
        }
        
        try {
            // 向企业微信发送请求(Req)
            val req = WWAuthMessage.Req()
            req.sch = mSchema
            req.appId = mCorpId
            req.agentId = mAgentId
            req.state = state // 随机串，防止csrf攻击

            // The outcome arrives in this callback. Only Resp messages are handled, and a success
            // resolves a map holding the authorization code.
            wwApi.sendMessage(req) { resp ->
                if (resp is WWAuthMessage.Resp) {
                    // 0：成功，1：取消，2：失败
                    when (resp.errCode) {
                        0 -> {
                            val result = Arguments.createMap()
                            result.putString("code", resp.code)
                            promise?.resolve(result)
                        }
                        1 -> {
                            promise?.reject("LOGIN_ERROR", "取消登录")
                        }
                        2 -> {
                            promise?.reject("LOGIN_ERROR", "登录失败")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            promise?.reject("LOGIN_ERROR", e.message)
        }
    }

    /**
     * Shared by the immediate start path and the post-consent path. The config directory reaches
     * the service as the CONFIG_DIR extra.
     */
    private fun prepareAssetsAndStart(promise: Promise?) {
        val homeDir = getHomeDir() ?: return

        // 权限通过，启动 VPN 服务
        try {
            val serviceIntent = Intent(reactApplicationContext, TProxyService::class.java).apply {
                putExtra("CONFIG_DIR", homeDir)
                action = "com.zalrelor.an.START"
            }
            // From Android 8 the service is started with startForegroundService. CONNECTING is
            // resolved once the intent is sent, not when the tunnel is up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(serviceIntent)
            } else {
                reactApplicationContext.startService(serviceIntent)
            }

            promise?.resolve("CONNECTING")
        } catch (e: Exception) {
            promise?.reject("START_FAILED", e.message)
        }
    }

    private fun createNetworkSpeedMap(
        downloadSpeed: Double,
        uploadSpeed: Double,
        timestamp: Long
    ): WritableMap {
        return Arguments.createMap().apply {
            putDouble("downloadSpeed", downloadSpeed)
            putDouble("uploadSpeed", uploadSpeed)
            // The timestamp is elapsedRealtime (time since boot, not wall-clock time) converted to
            // a double.
            putDouble("timestamp", timestamp.toDouble())
        }
    }

    companion object {
        const val NAME = "RNXrayModule"
        const val LIBXRAY_API_VERSION = 3
        /**
         * Samples more than 2.5 seconds apart are treated as stale and produce zero speeds.
         */
        private const val NETWORK_SPEED_STALE_MS = 2_500L
    }

}
