// Stand-in for the media-cloud upload server (not to be had here): a small real HTTP server on
// 127.0.0.1 with the endpoints that UploadAPI and Uploader call. Each content's bytes are appended
// to a file named by its id in storageDir; the rest of what it is sent is kept in memory.
package mediacloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class UploadServer(
    private val authCode: String,
    private val storageDir: File,
    private val maxBytes: Long,
    private val maxCount: Int
) {

    class Content(val mimeType: String, val filename: String, val filelength: Long, val assetType: String) {
        var collectionId: String? = null
        val metadata = ConcurrentHashMap<String, String>()
        var thumb: ByteArray? = null
        var finalized = false
    }

    val contents = ConcurrentHashMap<Long, Content>()

    /**
     * Called with each request's path before the request is read, on the server's thread.
     */
    @Volatile
    var onRequest: ((String) -> Unit)? = null

    private var lastId = 0L

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    val url
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply {
        storageDir.mkdirs()
        server.start()
    }

    fun stop() = server.stop(0)

    fun bytesOf(id: Long) = file(id).readBytes()

    private fun file(id: Long) = File(storageDir, "$id")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        onRequest?.invoke(path)
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = exchange.requestBody.readBytes()
        val id = (query["contentid"] ?: path.substringAfterLast('/')).toLongOrNull()
        val content = id?.let { contents[it] }
        val (status, answer) = when {
            exchange.requestHeaders.getFirst("Authorization") != authCode -> 403 to "forbidden"
            path == "/v0/api/upload/big/create" -> create(query)
            id == null || content == null -> 404 to "unknown content"
            path.startsWith("/v0/api/collection/addto/") -> {
                content.collectionId = path.substringAfterLast('/')
                200 to ""
            }
            path.startsWith("/v0/api/content/setcustommetadata/") -> {
                content.metadata[query.getValue("key")] = String(body)
                200 to ""
            }
            path.startsWith("/v0/api/upload/thumb/") -> {
                content.thumb = body
                200 to ""
            }
            path.endsWith("/api/upload/big/append") -> {
                file(id).appendBytes(body)
                200 to ""
            }
            path == "/v0/api/upload/big/finalize" -> {
                content.finalized = true
                200 to ""
            }
            path.startsWith("/v0/api/content/delete/") -> {
                contents.remove(id)
                file(id).delete()
                200 to ""
            }
            else -> 404 to "unknown path"
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * A new id, unless the content would pass the maximum count (507 no_count) or the storage
     * size (507 no_space).
     */
    @Synchronized
    private fun create(query: Map<String, String>): Pair<Int, String> {
        val length = query.getValue("filelength").toLong()
        if (contents.size >= maxCount) return 507 to "no_count"
        if (contents.values.sumOf { it.filelength } + length > maxBytes) return 507 to "no_space"
        val id = ++lastId
        file(id).writeBytes(ByteArray(0))
        contents[id] = Content(query.getValue("mimeType"), query.getValue("filename"), length, query.getValue("assetType"))
        return 200 to "$id"
    }
}
