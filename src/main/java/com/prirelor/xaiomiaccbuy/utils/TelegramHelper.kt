/*
 * Posts one text message to a Telegram chat through the Bot API's sendMessage call over
 * HttpURLConnection. The three settings are mutable vars, and each call reads them at send time,
 * so tests can point apiUrl at a local server and change the token between calls.
 */
package com.prirelor.xaiomiaccbuy.utils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends admin alerts through the Telegram Bot API. The API address, bot token and chat id are
 * settings; the address is Telegram's unless pointed elsewhere.
 */
object TelegramHelper {
    var apiUrl = "https://api.telegram.org"
    var botToken = ""
    var chatId = ""

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks the thread while it connects and
     * reads.
     */
    suspend fun sendProfileUpdateAlert(email: String, mobile: String, telegram: String) = withContext(Dispatchers.IO) {
        val text = "Profile updated\nEmail: $email\nMobile: $mobile\nTelegram: $telegram"
        // Each value is URL-encoded so that the newlines in text and any '&' or '=' cannot split
        // the form fields.
        val form = "chat_id=${URLEncoder.encode(chatId, "UTF-8")}&text=${URLEncoder.encode(text, "UTF-8")}"
        val connection = URL("$apiUrl/bot$botToken/sendMessage").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
            // Any status other than 200 throws, with the server's error body in the message; a
            // rejected token surfaces its 401 this way.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val reply = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw IOException("Telegram alert failed (${connection.responseCode}): $reply")
            }
        } finally {
            // Runs in finally so the connection is released even when the write or the status
            // check throws.
            connection.disconnect()
        }
    }
}
