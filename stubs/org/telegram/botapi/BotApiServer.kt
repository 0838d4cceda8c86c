// Stand-in for the Telegram Bot API, a server this machine cannot reach: an HTTP server on 127.0.0.1
// that answers POST /bot<token>/sendMessage (form fields chat_id and text) as the API does, refusing a
// wrong token, an unknown chat or an empty text, and keeps the messages it accepted.
package org.telegram.botapi

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class BotApiServer(private val token: String, private val chatId: String) : AutoCloseable {
    val messages = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give the bot client in place of Telegram's. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = form["text"].orEmpty()
            val (status, body) = when {
                exchange.requestURI.path != "/bot$token/sendMessage" -> 401 to error(401, "Unauthorized")
                exchange.requestMethod != "POST" -> 405 to error(405, "Method Not Allowed")
                form["chat_id"] != chatId -> 400 to error(400, "Bad Request: chat not found")
                text.isBlank() -> 400 to error(400, "Bad Request: message text is empty")
                else -> synchronized(messages) {
                    messages += text
                    200 to """{"ok":true,"result":{"message_id":${messages.size},"chat":{"id":$chatId}}}"""
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun error(code: Int, description: String) = """{"ok":false,"error_code":$code,"description":"$description"}"""

    override fun close() = server.stop(0)
}
