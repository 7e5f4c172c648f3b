// Stand-in for the token portal (a server, not reachable here): a small HTTP server on loopback that
// exchanges an access token it knows for a JWT it signs, and that JWT for the BLE key. Its known
// tokens and its key are its configuration.
package com.welvadex.blelib.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TokenPortal(private val accessTokens: Set<String>, private val bleKey: String) : AutoCloseable {
    private val gson = Gson()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that ApiService.create takes. */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/authenticate") { exchange ->
            val token = try {
                gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)?.get("token")?.asString
            } catch (e: JsonParseException) {
                null
            }
            if (exchange.requestMethod != "POST" || token !in accessTokens) {
                respond(exchange, 401, "Unauthorized")
            } else {
                val expiry = Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS)
                val body = JsonObject().apply {
                    addProperty("token", issue(token!!, expiry))
                    addProperty("expiryDate", expiry.toString())
                }
                respond(exchange, 200, body.toString(), "application/json")
            }
        }
        server.createContext("/getBleKey") { exchange ->
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (exchange.requestMethod == "GET" && bearer != null && isValid(bearer)) {
                respond(exchange, 200, bleKey)
            } else {
                respond(exchange, 401, "Unauthorized")
            }
        }
        server.start()
    }

    private fun issue(subject: String, expiry: Instant): String {
        val header = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JsonObject().apply {
            addProperty("sub", subject)
            addProperty("exp", expiry.epochSecond)
        }
        val unsigned = header + "." + encode(claims.toString().toByteArray())
        return unsigned + "." + encode(sign(unsigned))
    }

    private fun isValid(jwt: String): Boolean {
        val parts = jwt.split(".")
        if (parts.size != 3) return false
        val signature = try {
            Base64.getUrlDecoder().decode(parts[2])
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return false
        val claims = gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        return claims.get("exp").asLong > Instant.now().epochSecond
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
