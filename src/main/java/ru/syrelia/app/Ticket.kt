package ru.syrelia.app

import org.json.JSONObject

/**
 * The text of the QR code that the computer shows: where to send (hosts tried in order, port),
 * the code's secret token and the SHA-256 of the computer's certificate in hex.
 */
data class Ticket(val hosts: List<String>, val port: Int, val token: String, val cert: String) {
    companion object {
        /** Throws when raw is not such a JSON object; the message tells what is wrong. */
        fun parse(raw: String): Ticket {
            val json = JSONObject(raw)
            val hosts = json.getJSONArray("hosts")
            return Ticket(List(hosts.length()) { hosts.getString(it) }, json.getInt("port"),
                json.getString("token"), json.getString("cert"))
        }
    }
}
