/*
 * Asks TProxyService for its status string over Messenger IPC, and answers "DISCONNECTED" when the
 * service is not running or its binding fails or goes away. isRunning finds the service by class
 * name among the running services. query then binds, sends message code 1 with a reply messenger,
 * and waits up to two seconds for a code-1 reply carrying "status". A local finish guard makes the
 * callback fire once, and also cancels the timeout and unbinds.
 */
package com.zalrelor.an.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

internal object VpnStatusClient {
    fun isRunning(context: Context): Boolean {
        val name = TProxyService::class.java.name
        // Passing Int.MAX_VALUE removes the cap on how many running services are listed.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == name }
    }

    fun query(
        context: Context,
        callback: (Result<String>) -> Unit,
    ) {
        // The reply handler, the timeout and the ServiceConnection callbacks all run on the main
        // thread, so the plain vars below need no locking.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if (!isRunning(context)) {
                callback(Result.success("DISCONNECTED"))
                return@post
            }
            var finished = false
            var bound = false
            // These are lateinit because finish refers to connection and timeout, which are
            // assigned after finish is declared.
            lateinit var connection: ServiceConnection
            lateinit var timeout: Runnable

            fun finish(result: Result<String>) {
                if (finished) return
                finished = true
                handler.removeCallbacks(timeout)
                // Unbinding happens only when bindService returned true, and runCatching absorbs
                // an unbind of an already-dead binding.
                if (bound) runCatching { context.unbindService(connection) }
                callback(result)
            }

            // Message code 1 is used both for the status request and its reply.
            val reply =
                Messenger(
                    Handler(Looper.getMainLooper()) { message ->
                        if (message.what == 1) {
                            finish(
                                message.data.getString("status")?.let(Result.Companion::success)
                                    ?: Result.failure(IllegalStateException("VPN status response is empty"))
                            )
                        }
                        // Returning true consumes every message, so messages with any other code
                        // are silently ignored.
                        true
                    }
                )
            connection =
                object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        try {
                            Messenger(binder).send(
                                Message.obtain(null, 1).apply { replyTo = reply }
                            )
                        } catch (e: Exception) {
                            finish(Result.failure(e))
                        }
                    }
                    // A service that drops mid-query counts as stopped, not as an error.
                    override fun onServiceDisconnected(name: ComponentName) = finish(Result.success("DISCONNECTED"))
                    override fun onNullBinding(name: ComponentName) = finish(Result.failure(IllegalStateException("VPN status binding is unavailable")))
                    override fun onBindingDied(name: ComponentName) = finish(Result.success("DISCONNECTED"))
                }
            timeout = Runnable {
                // The timeout checks isRunning again: a service still alive but silent gives a
                // failure, while a vanished one gives "DISCONNECTED".
                finish(if (isRunning(context)) Result.failure(IllegalStateException("VPN status query timed out")) else Result.success("DISCONNECTED"))
            }
            try {
                val intent =
                    Intent(context, TProxyService::class.java)
                        .setAction("com.zalrelor.an.QUERY_STATUS")
                // Flag 0 omits BIND_AUTO_CREATE, so the query never starts the service itself.
                bound = context.bindService(intent, connection, 0)
                if (!bound) finish(Result.success("DISCONNECTED")) else handler.postDelayed(timeout, 2_000)
            } catch (e: Exception) {
                finish(Result.failure(e))
            }
        }
    }
}
