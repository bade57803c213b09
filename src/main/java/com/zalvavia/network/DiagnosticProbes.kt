/*
 * Runs one network diagnostic per call (device VPN and network state, DNS lookup, TCP connect, or
 * an HTTPS fetch) on a small thread pool, and settles a React Native promise with a JSON string or
 * an error code. run parses the request, registers a cancel callback, starts the task and
 * schedules a 12-second deadline. Completion, the deadline and cancel all race to settle the
 * promise through one shared AtomicBoolean, so the first one wins and later ones do nothing.
 * Per-id closers let cancel close a blocked socket or connection from another thread. The finally
 * block in execute clears every map entry for the id.
 */
package com.zalvavia.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import org.json.JSONObject

class DiagnosticProbes(private val context: Context) {
  /**
   * Four workers, so at most four probes run at once and the rest queue.
   */
  private val executor = Executors.newFixedThreadPool(4)
  private val deadlines: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  /**
   * These three maps are keyed by the caller's id: the task to interrupt, the callback that
   * rejects with CANCELLED, and the closer for any open socket or connection.
   */
  private val requests = ConcurrentHashMap<String, FutureTask<Unit>>()
  private val failures = ConcurrentHashMap<String, () -> Unit>()
  private val closers = ConcurrentHashMap<String, () -> Unit>()
  /**
   * HTTP probes may use these URLs without a caller allow list, but only if the string matches
   * exactly.
   */
  private val fixedEndpoints = setOf(
    "https://www.google.com/generate_204",
    "https://www.youtube.com/",
    "https://web.telegram.org/",
    "https://github.com/",
    "https://speed.cloudflare.com/__down?bytes=262144"
  )

  fun run(input: String, promise: Promise) {
    try {
      val request = JSONObject(input)
      val id = request.getString("id")
      // Ids must be 1 to 100 characters, with fewer than 16 in flight; a failed check lands in the
      // catch below as INVALID_PROBE. A reused id replaces the earlier entries.
      require(id.length in 1..100 && requests.size < 16)
      // This flag is shared by the deadline, cancel and execute; compareAndSet lets only one of
      // them settle the promise.
      val settled = AtomicBoolean(false)
      // This is registered before the task starts, so a cancel that arrives early still rejects
      // the promise.
      failures[id] = { fail(settled, promise, "CANCELLED") }
      val task = FutureTask<Unit> { execute(request, id, settled, promise) }
      requests[id] = task
      // The timeout settles the promise first, so the CANCELLED callback that cancel then runs is
      // a no-op; cancel still closes resources and interrupts the worker.
      val deadline = deadlines.schedule({
        fail(settled, promise, "TIMEOUT")
        cancel(id)
      }, 12, TimeUnit.SECONDS)
      executor.execute {
        try {
          task.run()
        } finally {
          // The deadline is dropped once the task ends, whether it finished, threw or was
          // cancelled.
          deadline.cancel(false)
        }
      }
    } catch (_: Exception) {
      // Catches bad JSON, a missing id, a failed require, and scheduling on executors already shut
      // down by close.
      promise.reject("INVALID_PROBE", "INVALID_PROBE")
    }
  }

  /**
   * Each map entry is removed before use, so a second call is a no-op. Rejection comes first, then
   * closing unblocks I/O, then cancel(true) interrupts the worker.
   */
  fun cancel(id: String) {
    failures.remove(id)?.invoke()
    closers.remove(id)?.invoke()
    requests.remove(id)?.cancel(true)
  }

  fun close() {
    // Keys are copied first because cancel removes entries while they are iterated.
    requests.keys.toList().forEach(::cancel)
    executor.shutdownNow()
    deadlines.shutdownNow()
  }

  private fun execute(
    request: JSONObject,
    id: String,
    settled: AtomicBoolean,
    promise: Promise
  ) {
    // elapsedRealtime is monotonic, so changing the wall clock cannot skew durationMs.
    val started = SystemClock.elapsedRealtime()
    try {
      val result = probe(request, id).put("durationMs", SystemClock.elapsedRealtime() - started)
      // If a deadline or cancel already settled the promise, the result is dropped.
      if (settled.compareAndSet(false, true)) promise.resolve(result.toString())
    } catch (error: Exception) {
      // For example, the 4000 ms TCP connect timeout or the 5 s HTTP timeouts map to TIMEOUT; an
      // interrupt maps to PROBE_FAILED, which normally loses to the earlier cancel.
      fail(
        settled,
        promise,
        when (error) {
          is UnknownHostException -> "DNS"
          is SocketTimeoutException -> "TIMEOUT"
          is SSLException -> "TLS"
          is ConnectException -> "REFUSED"
          else -> "PROBE_FAILED"
        }
      )
    } finally {
      // This runs on every exit, so the id frees one of the 16 slots and any connection still open
      // is released.
      closers.remove(id)?.invoke()
      requests.remove(id)
      failures.remove(id)
    }
  }

  private fun probe(request: JSONObject, id: String): JSONObject {
    // Stops a probe whose cancel interrupted the worker before any I/O began.
    if (Thread.currentThread().isInterrupted) throw InterruptedException()
    return when (request.getString("kind")) {
      "environment" -> {
        val manager =
          context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, capabilities is null and every flag below is false.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        JSONObject()
          .put("permission", VpnService.prepare(context) == null)
          .put("vpnTransport", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
          .put("validated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
          .put("captive", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true)
      }
      "dns" -> {
        val host = request.getString("host")
        // The host must be a bare name of at most 253 characters, with no path or user part.
        require(host.length in 1..253 && '/' !in host && '@' !in host)
        val addresses = InetAddress.getAllByName(host)
        JSONObject()
          .put("ipv4", addresses.count { it.address.size == 4 })
          .put("ipv6", addresses.count { it.address.size == 16 })
      }
      "tcp" -> {
        val host = request.getString("host"); val port = request.getInt("port")
        require(host.length in 1..253 && port in 1..65535)
        val socket = Socket()
        // Lets cancel close the socket from another thread and abort a blocked connect.
        closers[id] = { runCatching { socket.close() }; Unit }
        // use closes the socket right after connecting, so only reachability is reported.
        socket.use { it.connect(InetSocketAddress(host, port), 4000) }
        JSONObject().put("connected", true)
      }
      "http" -> {
        val value = request.getString("url")
        val candidate = URL(value)
        val allowedUrls = request.optJSONArray("allowedUrls")
        // A missing allowedUrls array gives length 0, which leaves only the fixed endpoints.
        val allowed = (0 until (allowedUrls?.length() ?: 0)).any {
          allowedUrls?.optString(it) == value
        }
        require(value in fixedEndpoints || allowed)
        val host = candidate.host
        // Even an allowed URL must be https on the default port, with no user info, and not
        // localhost or a .local host.
        require(
          candidate.protocol == "https" && candidate.userInfo == null &&
            (candidate.port == -1 || candidate.port == 443) &&
            host.isNotBlank() && !host.equals("localhost", true) && !host.endsWith(".local", true)
        )
        val proxy = request.optBoolean("proxy")
        val port = request.optInt("port")
        // Proxy mode routes through an HTTP proxy on 127.0.0.1. optInt defaults to 0, which fails
        // this range check.
        require(!proxy || port in 1..65535)
        val probe = "$value${if ('?' in value) "&" else "?"}diagnostic=${System.currentTimeMillis()}"
        val connection = (if (proxy) {
          URL(probe).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        } else URL(probe).openConnection()) as HttpURLConnection
        closers[id] = { connection.disconnect() }
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        // Redirects are not followed, so a 3xx status is what gets reported as redirected.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-store")
        // Identity encoding makes the count below measure raw body bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        val status = connection.responseCode
        // For error statuses the body comes from errorStream, which may be null and then counts as
        // 0 bytes.
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val bytes = stream?.use {
          val buffer = ByteArray(4096)
          var total = 0
          // Reading stops once more than 300000 bytes have arrived, so the total can reach at most
          // 304096 with the 4096-byte buffer; the 262144-byte endpoint is read in full.
          while (total <= 300_000 && !Thread.currentThread().isInterrupted) {
            val read = it.read(buffer)
            if (read < 0) break
            total += read
          }
          total
        } ?: 0
        JSONObject()
          .put("status", status)
          .put("bytes", bytes)
          .put("date", connection.getHeaderField("Date") ?: "")
          .put("redirected", status in 300..399)
      }
      else -> throw IllegalArgumentException("unsupported probe")
    }
  }

  private fun fail(settled: AtomicBoolean, promise: Promise, code: String) {
    // Only the first call for a request settles the promise.
    if (settled.compareAndSet(false, true)) promise.reject(code, code)
  }
}
