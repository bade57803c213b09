package com.zalrelor.an.service

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loopback-only DNS listener that forwards each UDP or TCP query to the
 * configured upstream servers in order.
 */
internal class LocalDnsForwarder(
    private val servers: List<InetSocketAddress>,
    private val bindUdp: (DatagramSocket) -> Unit,
    private val bindTcp: (Socket) -> Unit,
    private val attemptTimeoutMs: Int = 1_000,
    private val finalTimeoutMs: Int = 2_000,
    private val totalTimeoutMs: Int = 4_000,
    private val onAttempt: ((String) -> Unit)? = null
) : Closeable {
    /**
     * Set once by close(); each loop and each worker checks it before doing more work.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Holds every open upstream and client socket, so close() can interrupt queries still in
     * flight.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Closeable>()
    // Four workers with at most 32 queued tasks; further work is rejected.
    private val workers = ThreadPoolExecutor(
        4,
        4,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(32)
    ) { task ->
        Thread(task, "zalvavia-dns-query").apply { isDaemon = true }
    }
    /**
     * Created unbound so init can bind it to loopback only, on a port the system picks.
     */
    private val udp = DatagramSocket(null)
    private val tcp = ServerSocket()

    init {
        try {
            require(servers.isNotEmpty()) { "底层网络缺少可用的 DNS 服务器" }
            val address = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
            udp.bind(InetSocketAddress(address, 0))
            // The TCP listener takes the UDP port, so the single endpoint serves both transports;
            // the backlog is 8.
            tcp.bind(InetSocketAddress(address, udp.localPort), 8)
            Thread({ receiveUdp() }, "zalvavia-dns-udp").apply {
                isDaemon = true
                start()
            }
            Thread({ receiveTcp() }, "zalvavia-dns-tcp").apply {
                isDaemon = true
                start()
            }
        } catch (e: Exception) {
            // Releases whatever was bound or started before the failure, then rethrows to the
            // caller.
            close()
            throw e
        }
    }

    /**
     * Reports the UDP port, which the TCP listener shares.
     */
    val endpoint: String
        get() = "127.0.0.1:${udp.localPort}"

    private fun receiveUdp() {
        while (!closed.get()) {
            try {
                // A fresh 65,535-byte buffer for each datagram, since a UDP payload can't be
                // larger.
                val packet = DatagramPacket(ByteArray(65_535), 65_535)
                udp.receive(packet)
                val request = packet.data.copyOf(packet.length)
                val socketAddress = packet.socketAddress
                // Malformed queries and anything other than a standard query with one question are
                // dropped with no reply.
                if (questionEnd(request) == null) continue
                dispatch {
                    val response = resolve(request, useTcp = false)
                    if (!closed.get()) {
                        runCatching {
                            udp.send(DatagramPacket(response, response.size, socketAddress))
                        }
                    }
                }
            } catch (_: IOException) {
                // Any I/O error on the listener socket stops the whole forwarder; once closed, the
                // loop simply exits.
                if (!closed.get()) close()
            }
        }
    }

    private fun receiveTcp() {
        while (!closed.get()) {
            try {
                val client = tcp.accept()
                track(client)
                // If the pool rejects the task, the accepted client is closed right away rather
                // than left open.
                if (!dispatch { serveTcp(client) }) release(client)
            } catch (_: IOException) {
                if (!closed.get()) close()
            }
        }
    }

    private fun serveTcp(client: Socket) {
        try {
            // Applies until the helper reads below replace it with the time still left.
            client.soTimeout = totalTimeoutMs
            val request = readTcpMessage(client, totalTimeoutMs)
            if (questionEnd(request) == null) return
            val response = resolve(request, useTcp = true)
            DataOutputStream(client.getOutputStream()).apply {
                // TCP DNS messages carry a 2-byte big-endian length prefix.
                writeShort(response.size)
                write(response)
                flush()
            }
        } catch (_: IOException) {
            // A malformed or truncated request is dropped; the client is released below.
        } finally {
            release(client)
        }
    }

    /**
     * Returns false when the pool rejects the task, so the caller can clean up.
     */
    private fun dispatch(task: () -> Unit): Boolean {
        return try {
            workers.execute(task)
            true
        } catch (_: RejectedExecutionException) {
            // Queue full or pool shut down: the work is not run.
            false
        }
    }

    private fun resolve(request: ByteArray, useTcp: Boolean): ByteArray {
        // A single deadline covers all servers, so a retry never pushes the total past
        // totalTimeoutMs.
        val totalDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalTimeoutMs.toLong())
        servers.forEachIndexed { index, server ->
            if (closed.get()) return@forEachIndexed
            // With defaults and three servers that each time out, the first and second get 1,000
            // ms each, and the last gets min(about 2,000 left, 2,000) = 2,000 ms.
            val remaining = remainingMs(totalDeadline)
            if (remaining <= 0) return@forEachIndexed
            // The last resolver gets the longer final timeout, capped by the
            // remaining total budget.
            val timeout = minOf(
                remaining,
                if (index == servers.lastIndex) finalTimeoutMs else attemptTimeoutMs
            )
            val startedAt = System.nanoTime()
            try {
                val response = if (useTcp) {
                    queryTcp(server, request, timeout)
                } else {
                    queryUdp(server, request, timeout)
                }
                // Byte 3 holds RCODE in its low 4 bits; matches has already checked that the
                // response covers the header.
                val rcode = response[3].toInt() and 0x0F
                // SERVFAIL and REFUSED fall through to the next configured resolver.
                val failover = rcode == 2 || rcode == 5
                logAttempt(
                    request = request,
                    server = server,
                    useTcp = useTcp,
                    index = index,
                    count = servers.size,
                    startedAt = startedAt,
                    result = "rcode=$rcode",
                    fallback = failover && index < servers.lastIndex
                )
                // Any other RCODE, NXDOMAIN included, goes back to the client as it is.
                if (!failover) return response
            } catch (e: IOException) {
                // A timeout, connect error or mismatched reply counts as a failed attempt, and the
                // loop moves on.
                logAttempt(
                    request = request,
                    server = server,
                    useTcp = useTcp,
                    index = index,
                    count = servers.size,
                    startedAt = startedAt,
                    result = "error=${e::class.java.simpleName}",
                    fallback = index < servers.lastIndex && !closed.get()
                )
            }
        }
        // Reached when the budget runs out, the forwarder closes, or every server fails.
        return failure(request)
    }

    private fun logAttempt(
        request: ByteArray,
        server: InetSocketAddress,
        useTcp: Boolean,
        index: Int,
        count: Int,
        startedAt: Long,
        result: String,
        fallback: Boolean
    ) {
        // Without a callback, no request parsing is done.
        val log = onAttempt ?: return
        val label = questionEnd(request)?.let { end ->
            var offset = 12
            val labels = mutableListOf<String>()
            // This walk stays inside the request, because questionEnd has just accepted it.
            while (request[offset].toInt() != 0) {
                val length = request[offset++].toInt() and 0xff
                labels += String(request, offset, length, Charsets.US_ASCII)
                    .replace(Regex("[^a-zA-Z0-9_-]"), "?")
                offset += length
            }
            val qtype = ((request[end - 4].toInt() and 0xff) shl 8) or
                (request[end - 3].toInt() and 0xff)
            "domain=${labels.joinToString(".")} qtype=$qtype"
        } ?: return
        // Counts only this attempt, from startedAt.
        val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
        // An exception thrown by the callback can't interrupt resolution.
        runCatching {
            log(
                "Process DNS: $label server=[${server.address.hostAddress}]:${server.port} " +
                    "transport=${if (useTcp) "tcp" else "udp"} " +
                    "attempt=${index + 1}/$count $result elapsedMs=$elapsed " +
                    "fallback=$fallback"
            )
        }
    }

    private fun queryUdp(server: InetSocketAddress, request: ByteArray, timeout: Int): ByteArray {
        val socket = DatagramSocket(null)
        track(socket)
        try {
            bindUdp(socket)
            // Connecting makes the socket drop datagrams from any other source address.
            socket.connect(server)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
            socket.send(DatagramPacket(request, request.size))
            val packet = DatagramPacket(ByteArray(65_535), 65_535)
            while (true) {
                val remaining = remainingMs(deadline)
                if (remaining <= 0) throw SocketTimeoutException()
                // The timeout shrinks on each pass, so mismatched replies can't stretch the wait
                // past the deadline.
                socket.soTimeout = remaining
                // receive() shrinks the packet length to the last datagram, so it is reset to the
                // full buffer before each read.
                packet.length = packet.data.size
                socket.receive(packet)
                val response = packet.data.copyOf(packet.length)
                // Replies with the wrong ID or question are ignored, and the wait goes on until
                // the deadline.
                if (matches(request, response)) return response
            }
        } finally {
            release(socket)
        }
    }

    private fun queryTcp(server: InetSocketAddress, request: ByteArray, timeout: Int): ByteArray {
        val socket = Socket()
        track(socket)
        try {
            bindTcp(socket)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
            // Connect time counts against the same deadline as the read.
            socket.connect(server, timeout)
            socket.soTimeout = remainingMs(deadline).takeIf { it > 0 } ?: throw SocketTimeoutException()
            DataOutputStream(socket.getOutputStream()).apply {
                writeShort(request.size)
                write(request)
                flush()
            }
            // If the connect used up the time, a remaining value of 0 or less makes readTcpMessage
            // throw a timeout.
            val response = readTcpMessage(socket, remainingMs(deadline))
            if (!matches(request, response)) throw IOException("Invalid DNS response")
            return response
        } finally {
            release(socket)
        }
    }

    /**
     * Adds the socket before checking the flag, so a socket added while close() runs is closed
     * either here or by close() itself.
     */
    private fun track(socket: Closeable) {
        sockets += socket
        if (closed.get()) {
            release(socket)
            throw IOException("DNS forwarder stopped")
        }
    }

    /**
     * Errors on close are ignored, so this can run more than once on the same socket.
     */
    private fun release(socket: Closeable) {
        sockets.remove(socket)
        runCatching { socket.close() }
    }

    override fun close() {
        // Only the first call does the shutdown; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Closing the listeners makes the blocked receive and accept calls throw, which ends the
        // listener loops.
        udp.close()
        runCatching { tcp.close() }
        sockets.forEach(::release)
        // Interrupts running workers and discards queued queries.
        workers.shutdownNow()
    }

    companion object {
        /**
         * Goes negative once the deadline has passed; callers treat 0 or less as timed out.
         */
        private fun remainingMs(deadline: Long): Int =
            TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).toInt()

        /**
         * The timeout is a deadline for the whole message, prefix included, not for each read.
         */
        private fun readTcpMessage(socket: Socket, timeout: Int): ByteArray {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
            val input = DataInputStream(socket.getInputStream())
            fun readFully(length: Int): ByteArray = ByteArray(length).also { bytes ->
                var offset = 0
                while (offset < length) {
                    val remaining = remainingMs(deadline)
                    if (remaining <= 0) throw SocketTimeoutException()
                    socket.soTimeout = remaining
                    val read = input.read(bytes, offset, length - offset)
                    if (read < 0) throw IOException("Incomplete DNS response")
                    offset += read
                }
            }
            val prefix = readFully(2)
            // Big-endian length, for example 0x01 0x2C gives 300 bytes.
            val length = ((prefix[0].toInt() and 0xff) shl 8) or (prefix[1].toInt() and 0xff)
            // Anything shorter than the 12-byte header can't be a DNS message.
            if (length < 12) throw IOException("Invalid DNS message length")
            return readFully(length)
        }

        /** Returns the offset just past the single question of a standard query, or null if malformed. */
        private fun questionEnd(request: ByteArray): Int? {
            // Byte 2 masked with 0xf8 must be 0, meaning QR clear and opcode 0, and bytes 4-5 give
            // QDCOUNT, which must be 1.
            if (request.size < 12 ||
                request[2].toInt() and 0xf8 != 0 ||
                request[4].toInt() != 0 ||
                request[5].toInt() != 1
            ) {
                return null
            }
            var offset = 12
            while (offset < request.size) {
                val length = request[offset++].toInt() and 0xff
                if (length == 0) break
                if (length > 63) return null // Pointers belong only in responses.
                offset += length
                // 267 is the 12-byte header plus the 255-octet name limit.
                if (offset > request.size || offset > 267) return null
            }
            // For "example.com" the labels end at offset 25, so the result is 29, past QTYPE and
            // QCLASS, when the request holds at least 29 bytes.
            return offset.takeIf { it + 4 <= request.size }?.plus(4)
        }

        private fun matches(request: ByteArray, response: ByteArray): Boolean {
            val questionEnd = questionEnd(request) ?: return false
            // The response must echo the ID, set QR, keep the opcode and QDCOUNT, and be long
            // enough to hold the question.
            if (response.size < questionEnd ||
                response[0] != request[0] ||
                response[1] != request[1] ||
                response[2].toInt() and 0x80 == 0 ||
                response[2].toInt() and 0x78 != request[2].toInt() and 0x78 ||
                response[4] != request[4] ||
                response[5] != request[5]
            ) {
                return false
            }
            val nameEnd = questionEnd - 4
            // The name is compared ignoring ASCII case, because servers may echo the name in a
            // different case.
            for (index in 12 until nameEnd) {
                if (response[index].lower() != request[index].lower()) return false
            }
            // QTYPE and QCLASS must match exactly.
            for (index in nameEnd until questionEnd) {
                if (response[index] != request[index]) return false
            }
            return true
        }

        /**
         * Maps ASCII A-Z to a-z by adding 32, so 'Q' (81) becomes 'q' (113); other bytes stay as
         * they are.
         */
        private fun Byte.lower(): Int {
            val value = toInt() and 0xff
            return if (value in 'A'.code..'Z'.code) value + 32 else value
        }

        private fun failure(request: ByteArray): ByteArray {
            // Callers pass only requests that questionEnd has already accepted.
            val questionEnd = requireNotNull(questionEnd(request))
            return request.copyOf(questionEnd).also { response ->
                // Keep ID and RD, mark as a response.
                response[2] = ((request[2].toInt() and 0x01) or 0x80).toByte()
                response[3] = 0x82.toByte() // RA + SERVFAIL.
                // Clears the answer, authority and additional counts, and QDCOUNT stays 1, so the
                // reply holds only the echoed question.
                for (index in 6..11) response[index] = 0
            }
        }
    }
}
