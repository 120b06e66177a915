// Stand-in for the Google Drive v3 server, which can't be reached here: a working replacement on a
// free loopback port, files kept in memory, for the requests that the Drive client sends (file
// lists by query, folder creation, resumable uploads, media downloads). No bearer header, no answer.
package com.ixvevo.stubs

import com.google.api.client.util.DateTime
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class DriveServer : AutoCloseable {
    class Item(val id: String, val name: String, val mimeType: String, val parents: List<String>, val content: ByteArray) {
        val createdTime = DateTime(false, System.currentTimeMillis(), 0).toStringRfc3339()
    }

    val items = CopyOnWriteArrayList<Item>()
    private val uploads = ConcurrentHashMap<String, Map<*, *>>()
    private val ids = AtomicInteger()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val rootUrl = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody).readBytes()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val method = exchange.requestMethod
        val reply: Any = when {
            // Any Bearer value passes here, and a request without one gets a bare 401; Drive
            // checks the token and sends a JSON error body.
            exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true ->
                return exchange.sendResponseHeaders(401, -1)
            // An unknown id makes first throw here, where Drive would answer 404.
            method == "GET" && query["alt"] == "media" ->
                items.first { exchange.requestURI.path.endsWith("/files/${it.id}") }.content
            // Every listed file carries id, name and createdTime whatever fields were asked for,
            // and no nextPageToken is ever sent, unlike Drive.
            method == "GET" ->
                mapOf("files" to items.filter { matches(it, query["q"].orEmpty()) }.map(::describe))
            method == "POST" && query["uploadType"] == "resumable" -> {
                val upload = "u${ids.incrementAndGet()}"
                uploads[upload] = metadata(body) + ("type" to exchange.requestHeaders.getFirst("X-Upload-Content-Type"))
                exchange.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$upload")
                ""
            }
            method == "PUT" -> describe(store(uploads.remove(query["upload_id"])!!, body))
            else -> describe(store(metadata(body), ByteArray(0)))
        }
        val bytes = reply as? ByteArray ?: (if (reply == "") "" else gson.toJson(reply)).toByteArray()
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun metadata(body: ByteArray): Map<*, *> = gson.fromJson(String(body), Map::class.java)

    private fun store(metadata: Map<*, *>, content: ByteArray) = Item(
        "f${ids.incrementAndGet()}",
        metadata["name"] as String,
        (metadata["mimeType"] ?: metadata["type"] ?: "application/octet-stream") as String,
        (metadata["parents"] as List<*>? ?: emptyList<Any>()).map { it as String },
        content,
    ).also { items += it }

    private fun describe(item: Item) =
        mapOf("id" to item.id, "name" to item.name, "createdTime" to item.createdTime)

    /** Drive's query language, as far as `a='b'`, `'b' in parents` and `trashed=false` joined by `and`. */
    private fun matches(item: Item, q: String) = q.split(" and ").all { clause ->
        val value = clause.substringAfter('\'').substringBefore('\'')
        when {
            clause.endsWith(" in parents") -> value in item.parents
            clause.startsWith("mimeType=") -> item.mimeType == value
            clause.startsWith("name=") -> item.name == value
            else -> clause == "trashed=false"
        }
    }

    override fun close() = server.stop(0)
}
