// Stand-in for the servers the app reaches and that can't be had here: the bootstrap config host, the site
// domains (probe, device registration, events) and the hosts of the remote config and of the update file.
// One HTTPS server on 127.0.0.1:443; the JVM's hosts file (stubs/hosts) and trust store (stubs/stub.p12)
// point the app's host names at it. GET serves files from a folder ("/" is index.html, 404 when missing);
// each POST is recorded as (host, path, body).
package com.fennotro.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(private val root: File) {

    data class Post(val host: String, val path: String, val body: String)

    val posts = CopyOnWriteArrayList<Post>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "POST") {
                val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
                posts.add(Post(host, path, exchange.requestBody.readBytes().decodeToString()))
                exchange.sendResponseHeaders(204, -1)
            } else {
                val file = File(root, if (path == "/") "index.html" else path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { file.inputStream().copyTo(it) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
