/*
 * Runs the VPN session. START puts the service in the foreground, then a single worker thread
 * reads config.json and system.json and snapshots the active network. The worker then starts a
 * local DNS forwarder whose upstream sockets bind to that network, establishes the tunnel and runs
 * the core through LibXray. The core's run.json points the managed DNS outbound at the forwarder.
 * After that, network changes arrive on the main thread. MobileNetworkSwitch turns each change
 * into a token and an action, and the worker then either repoints the underlying network or
 * restarts the forwarder and core. connect, disconnect and apply share one lock, and status goes
 * to a volatile field, a broadcast and Messenger replies.
 */
package com.zalrelor.an.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalvavia.network.BackgroundProtectionManager
import com.zalvavia.network.RNXrayModule
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * The VPN service: brings up the tunnel interface, runs the core on it with DNS forwarded over the
 * underlying network, follows that network's changes and broadcasts its status.
 */
class TProxyService : VpnService() {
    /**
     * Written on both the main thread and the worker, and read by the Messenger handler. Values
     * are DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING and ERROR.
     */
    @Volatile
    private var status = "DISCONNECTED"
    /**
     * Broadcasts, stopForeground and stopSelf are posted here so they run on the main thread even
     * when the worker triggers them.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Starts, network changes and stops run here one at a time, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Seeded with the starting snapshot in connect and cancelled in disconnect, so queued network
     * work from an old session sees a stale token.
     */
    private val switch = MobileNetworkSwitch<Network>()
    /**
     * Kept so startCore can write run.json and find the assets folder again on a restart.
     */
    private var configDir: File? = null
    /**
     * Kept so apply can rebuild the core config when it restarts the core.
     */
    private var config: JSONObject? = null
    /**
     * Its fd is handed to the core; the service keeps the descriptor and closes it only in
     * disconnect.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Replaced on each startDns; the old one must be closed first, as disconnect and apply do.
     */
    private var forwarder: LocalDnsForwarder? = null
    /**
     * Null means no live session; apply checks it under the lock to drop work that arrives after
     * disconnect.
     */
    private var monitor: UnderlyingNetworkMonitor? = null
    /**
     * Set only after runXray reports success, so stopCore never stops a core that failed to start;
     * also fed to switch.action.
     */
    private var coreRunning = false
    /** The network that the forwarder's upstream sockets are bound to. */
    @Volatile
    private var network: Network? = null

    // Message code 1 asks for the status; the reply uses the same code.
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == 1) {
            // Any failure sending the reply is dropped so it cannot break the main-thread handler.
            runCatching {
                message.replyTo.send(
                    Message.obtain(null, 1).apply { data = Bundle().apply { putString("status", status) } }
                )
            }
        }
        // Every message counts as handled, including unknown codes.
        true
    })

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra("CONFIG_DIR"))
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    /**
     * Only a bind with the query action gets the status Messenger; other binds get VpnService's
     * own binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == ACTION_QUERY_STATUS) messenger.binder else super.onBind(intent)

    /**
     * Revoking the VPN goes through the same asynchronous stop as a STOP intent.
     */
    override fun onRevoke() = stop()

    override fun onDestroy() {
        // Queued tasks may still finish, but no new ones are accepted after this.
        worker.shutdown()
        if (status == "CONNECTING" || status == "CONNECTED") {
            setStatus("DISCONNECTING")
            // Runs here on the main thread; because disconnect is synchronized, it waits for a
            // connect or apply that is running on the worker.
            disconnect()
            setStatus("DISCONNECTED")
        }
        super.onDestroy()
    }

    private fun start(dir: String?) {
        val notification = NotificationCompat.Builder(this, BackgroundProtectionManager.KEEP_ALIVE_CHANNEL_ID)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        // Goes foreground on the main thread before any slow work is queued.
        startForeground(NOTIFICATION_ID, notification)
        setStatus("CONNECTING")
        worker.execute {
            try {
                // A missing directory throws here and ends in ERROR, like any other failure in
                // connect.
                connect(File(requireNotNull(dir) { "CONFIG_DIR is missing" }))
                // A STOP that came meanwhile has already reported DISCONNECTING.
                if (status == "CONNECTING") setStatus("CONNECTED")
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    private fun stop() {
        setStatus("DISCONNECTING")
        // Queued behind any start still running, so a connect in progress finishes first and is
        // then torn down.
        worker.execute {
            disconnect()
            main.post {
                stopForeground(STOP_FOREGROUND_REMOVE)
                setStatus("DISCONNECTED")
                stopSelf()
            }
        }
    }

    /**
     * Runs on the worker. ERROR is not CONNECTING or CONNECTED, so onDestroy does not disconnect a
     * second time.
     */
    private fun fail(e: Exception) {
        Log.e(TAG, "VPN failed", e)
        disconnect()
        setStatus("ERROR")
        main.post {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    @Synchronized
    private fun connect(dir: File) {
        // A repeated START replaces the previous session.
        disconnect()
        // A missing file throws here before any state changes.
        val config = JSONObject(File(dir, "config.json").readText())
        val settings = JSONObject(File(dir, "system.json").readText())
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = manager.activeNetwork
        // A null snapshot, meaning no usable active network, becomes an IllegalStateException and
        // ends in ERROR.
        val snapshot = checkNotNull(
            UnderlyingNetworkMonitor.snapshot(
                active,
                manager.getNetworkCapabilities(active),
                manager.getLinkProperties(active),
            )
        ) { "No usable underlying network" }
        configDir = dir
        this.config = config
        // Must be set before startDns, because the forwarder's bind lambdas read this field every
        // time they open a socket.
        network = snapshot.network
        val coreConfig = startDns(snapshot, config)
        // Builder.establish returns null when the app lacks VPN consent; that becomes an error
        // here.
        tunnel = checkNotNull(establish(TunnelDnsPolicy.systemSettings(settings, config), snapshot.network)) {
            "The VPN interface was not established"
        }
        // Needs both configDir and tunnel, which are set above.
        startCore(coreConfig)
        // After seeding, observing the same snapshot again yields null, so the monitor's first
        // report of the current network causes no work.
        switch.seed(snapshot)
        // The monitor starts last, so change callbacks arrive only once the session is complete.
        monitor = UnderlyingNetworkMonitor(manager, ::onNetworkChanged).also { it.start() }
    }

    @Synchronized
    private fun disconnect() {
        // The monitor stops first so no new changes are queued, then the switch is cancelled so
        // queued ones find their tokens stale.
        monitor?.close()
        monitor = null
        switch.cancel()
        // The core stops before the forwarder and tunnel it uses are closed. The null checks and
        // the coreRunning flag let this run again on a session that is already torn down, as fail
        // and onDestroy may do.
        stopCore()
        forwarder?.close()
        forwarder = null
        // A failed close is ignored so the remaining fields are still reset.
        runCatching { tunnel?.close() }
        tunnel = null
        network = null
    }

    /** Called on the main thread by the monitor; the work runs on the worker while still current. */
    private fun onNetworkChanged(snapshot: MobileNetworkSnapshot<Network>?) {
        // A lost network only cancels pending work; the tunnel and core stay up.
        if (snapshot == null) return switch.cancel()
        // Null means the switch sees nothing to act on. Otherwise the token stays current until a
        // later observe or cancel.
        val token = switch.observe(snapshot) ?: return
        worker.execute { apply(snapshot, token) }
    }

    @Synchronized
    private fun apply(snapshot: MobileNetworkSnapshot<Network>, token: Long) {
        // Skips work after disconnect, or work already superseded by a newer snapshot.
        if (monitor == null || !switch.isCurrent(token)) return
        try {
            // A new network with the core running gives REBIND_DNS. A stopped core or changed DNS
            // servers gives RESTART_CORE. A snapshot equal to the last applied one gives NONE.
            val action = switch.action(snapshot, coreRunning)
            if (action != MobileNetworkAction.NONE) {
                // For REBIND_DNS this is enough: the forwarder's bind lambdas pick up the new
                // network for each upstream socket, so the endpoint in run.json stays the same.
                network = snapshot.network
                setUnderlyingNetworks(arrayOf(snapshot.network))
            }
            if (action == MobileNetworkAction.RESTART_CORE) {
                stopCore()
                forwarder?.close()
                // Builds a new forwarder with the snapshot's DNS servers and writes its new
                // endpoint into a fresh run.json; the tunnel is kept.
                startCore(startDns(snapshot, checkNotNull(config)))
            }
            // Makes this snapshot the baseline, so repeating it yields NONE.
            switch.didApply(snapshot)
        } catch (e: Exception) {
            // Any failure tears the whole session down, as a failed start does.
            fail(e)
        }
    }

    /** Starts the forwarder and returns the core's config with the managed DNS outbound sent to it. */
    private fun startDns(snapshot: MobileNetworkSnapshot<Network>, config: JSONObject): JSONObject {
        // Each DNS entry is used on port 53. checkNotNull(network) makes any socket opened after
        // disconnect fail.
        val dns = LocalDnsForwarder(
            servers = snapshot.config.dns.map { InetSocketAddress(InetAddress.getByName(it), 53) },
            bindUdp = { checkNotNull(network).bindSocket(it) },
            bindTcp = { checkNotNull(network).bindSocket(it) },
            onAttempt = { Log.i(TAG, it) },
        )
        forwarder = dns
        // Only a config with a managed forwarder outbound gets rewriteAddress; otherwise
        // forwarder() is null and nothing is added.
        return TunnelDnsPolicy.coreConfig(config).also {
            TunnelDnsPolicy.forwarder(it)?.getJSONObject("settings")?.put("rewriteAddress", dns.endpoint)
        }
    }

    private fun establish(settings: JSONObject, underlying: Network): ParcelFileDescriptor? {
        // Excluding this package keeps the core's own upstream traffic out of the tunnel. The MTU
        // defaults to 1500 when the setting is absent.
        val builder = Builder()
            .setSession(applicationInfo.loadLabel(packageManager).toString())
            .setMtu(settings.optInt("mtu", 1500))
            .addDisallowedApplication(packageName)
            .setUnderlyingNetworks(arrayOf(underlying))
        // Entries are numeric: "address/prefix" for addresses and routes, an address for DNS.
        settings.optJSONArray("addresses").strings().forEach {
            builder.addAddress(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt())
        }
        settings.optJSONArray("includedRoutes").strings().forEach {
            builder.addRoute(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt())
        }
        (settings.optJSONArray("dnsServers").strings() + settings.optJSONArray("ipv6DnsServers").strings())
            .forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // The IPv4 servers are added before the IPv6 ones; a missing array adds nothing.
        return builder.establish()
    }

    private fun startCore(coreConfig: JSONObject) {
        val dir = checkNotNull(configDir)
        // Rewritten on every start, so a restart picks up the new forwarder endpoint.
        val run = File(dir, "run.json").apply { writeText(coreConfig.toString()) }
        val request = JSONObject()
            .put("apiVersion", RNXrayModule.LIBXRAY_API_VERSION)
            .put("method", "runXray")
            .put("configPath", run.absolutePath)
            .put("datDir", File(dir, "assets").absolutePath)
            .put("tunFd", checkNotNull(tunnel).fd)
        val response = JSONObject(LibXray.invoke(request.toString()))
        // A response without success: true throws the core's error text, or "runXray failed".
        check(response.optBoolean("success", false)) { response.optString("error", "runXray failed") }
        coreRunning = true
    }

    private fun stopCore() {
        if (!coreRunning) return
        // The flag is cleared before the call; the stopXray response is not read.
        coreRunning = false
        LibXray.invoke(JSONObject().put("apiVersion", RNXrayModule.LIBXRAY_API_VERSION).put("method", "stopXray").toString())
    }

    private fun setStatus(value: String) {
        // Set at once so other threads read it immediately. setPackage limits the broadcast to
        // this app.
        status = value
        main.post { sendBroadcast(Intent(ACTION_VPN_STATUS).setPackage(packageName).putExtra("status", value)) }
    }

    /**
     * A null array gives an empty list; `this!!` is reached only when the length is above zero.
     */
    private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.getString(it) }

    companion object {
        private const val TAG = "TProxyService"
        private const val ACTION_START = "com.zalrelor.an.START"
        private const val ACTION_STOP = "com.zalrelor.an.STOP"
        private const val ACTION_QUERY_STATUS = "com.zalrelor.an.QUERY_STATUS"
        private const val ACTION_VPN_STATUS = "com.zalrelor.an.VPN_STATUS"
        private const val NOTIFICATION_ID = 1001
    }
}
