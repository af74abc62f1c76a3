/*
 * Stand-in for the two servers the app talks to, which can't be had here, on this machine's
 * HTTPS port: the announcements server (announcements.example, POST /v1/notifications/...) and
 * the game server (game-server.example), told apart by the Host header. The names are pointed at
 * 127.0.0.1 by the JVM's hosts file, and its certificate is trusted through the JVM's trust store
 * (both made by the build, see pom.xml).
 *
 * Announcements come from a JSON array file (id, title, body, expiresAt in ms, optional action),
 * read again on each request, so editing the file withdraws one. The game server serves the files
 * of a folder by path.
 */
package com.valvimex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    private val announcements: File,
    private val files: File,
    private val leaseMillis: Long = 60_000,
    keystore: String = System.getProperty("stand-in", "target/stand-in") + "/server.p12",
    port: Int = 443,
) : AutoCloseable {
    private class Device(val token: String) {
        var state = JSONObject()
        var installation: String? = null
        val shown = mutableSetOf<String>()
    }

    private class Lease(val device: Device, val id: String, val until: Long)

    private val devices = mutableMapOf<String, Device>()
    private val leases = mutableMapOf<String, Lease>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    @Synchronized fun installation(deviceId: String): String? = devices[deviceId]?.installation

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        if (host == "announcements.example" && exchange.requestMethod == "POST" && path.startsWith("/v1/notifications/")) {
            val input = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val answer = synchronized(this) { announce(path.removePrefix("/v1/notifications/"), input) }
            send(exchange, if (answer == null) 403 else 200, answer?.toString()?.toByteArray() ?: ByteArray(0))
        } else if (host == "game-server.example" && exchange.requestMethod == "GET") {
            val file = File(files, path.removePrefix("/"))
            when {
                path.contains("..") -> send(exchange, 403, ByteArray(0))
                !file.isFile -> send(exchange, 404, ByteArray(0))
                else -> send(exchange, 200, file.readBytes())
            }
        } else {
            send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Announcements still listed and unexpired. */
    private fun listed(now: Long): List<JSONObject> {
        val array = JSONArray(announcements.readText())
        return (0 until array.length()).map { array.getJSONObject(it) }.filter { it.getLong("expiresAt") > now }
    }

    /** The answer for one announcements call, or null when the device's token is refused. */
    private fun announce(call: String, input: JSONObject): JSONObject? {
        val now = System.currentTimeMillis()
        leases.values.removeIf { it.until <= now }
        if (call == "ack") {
            val lease = leases.remove(input.optString("lease")) ?: return JSONObject().put("accepted", false)
            if (input.optString("outcome") == "shown") lease.device.shown += lease.id
            return JSONObject().put("accepted", true)
        }
        val device = devices.getOrPut(input.optString("deviceId")) { Device(input.optString("token")) }
        if (device.token != input.optString("token")) return null
        return when (call) {
            "state" -> {
                device.state = input
                JSONObject().put("ok", true)
            }
            "push" -> {
                device.installation = input.getString("installation")
                JSONObject().put("ok", true)
            }
            "validity" -> {
                val ids = listed(now).map { it.getString("id") }.toSet()
                val asked = input.getJSONArray("ids")
                JSONObject().put("valid", JSONArray((0 until asked.length()).map { asked.getString(it) }.filter { it in ids }))
            }
            "claim" -> {
                val next = listed(now).firstOrNull { item ->
                    item.getString("id") !in device.shown && leases.values.none { it.device === device && it.id == item.getString("id") }
                } ?: return JSONObject().put("delivery", JSONObject.NULL)
                val lease = UUID.randomUUID().toString()
                leases[lease] = Lease(device, next.getString("id"), now + leaseMillis)
                JSONObject().put("delivery", JSONObject().put("lease", lease).put("announcement", next))
            }
            else -> null
        }
    }

    override fun close() = server.stop(0)

    companion object {
        /** By hand: StandInServer <announcements.json> <game files folder> [keystore] */
        @JvmStatic
        fun main(args: Array<String>) {
            StandInServer(File(args[0]), File(args[1]), keystore = args.getOrElse(2) { "target/stand-in/server.p12" })
            println("Stand-in server on https://127.0.0.1:443 (announcements.example, game-server.example)")
        }
    }
}
