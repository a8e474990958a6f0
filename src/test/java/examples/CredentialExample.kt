/*
 * Walks one caller through the credential library and prints each result under a step label. It
 * signs a compact JWS with the key from the test PKCS12 file, builds URLs from a GRS lambda, fills
 * a header map, and hands an event to the no-op analytics sink. It then sends GET and POST
 * requests to a local HTTP server. The signing input is read after the header and payload are set
 * and before the signature is, because the JWS needs both of those parts to build it.
 */
package examples

import android.util.Base64
import com.huawei.wisesecurity.ucs.credential.outer.GrsCapability
import com.huawei.wisesecurity.ucs.credential.outer.NetworkRequest
import com.sun.net.httpserver.HttpServer
import credential.remote.CredentialJws
import credential.remote.GrsUrlProvider
import credential.remote.HeaderMapBuilder
import credential.remote.NoOpHaCapability
import credential.remote.RemoteNetworkCapability
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A caller of the credential library: a signed JWS, the URLs, a header map and two requests. */
@RunWith(RobolectricTestRunner::class)
class CredentialExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("src/test/resources/credential.p12").inputStream().use { load(it, password) } }

        val jws = CredentialJws()
        jws.setHeader(CredentialJws.TaHeader("ES256", arrayOf(keys.getCertificate("credential")), "example-fp").toString())
        jws.setPayload(CredentialJws.JwsPayload(1, 0, "com.example", "app-1", 1, "com.example.app", "cert-fp").toString())
        // P1363 gives the raw r and s halves that ES256 expects. The signature is set as URL-safe
        // Base64 with no padding.
        val signer = Signature.getInstance("SHA256withECDSAinP1363Format")
        signer.initSign(keys.getKey("credential", password) as PrivateKey)
        signer.update(jws.signingInput.toByteArray())
        jws.setSignature(Base64.encodeToString(signer.sign(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        println("B1 JWS: ${jws.jws}")

        val urls = GrsUrlProvider(GrsCapability { service, key -> if (key == "ROOT") "https://$service.example" else "https://cdn.$service.example" })
        println("B2 credentials URL: ${urls.credentialsUrl}\nB2 CDN URL: ${urls.getCdnUrl("v1", "keys")}")

        val headers = HeaderMapBuilder().build()
        headers["Content-Type"] = "application/json"
        headers["X-Request-Id"] = "42"
        println("B3 headers: $headers")
        // A fresh builder is passed, and the sink discards the event.
        NoOpHaCapability().onEvent(context, "example", HeaderMapBuilder())
        println("B4 event discarded")

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler echoes the method, URI and body, and answers 404 for /missing, so the third
        // request shows how an error status comes back.
        server.createContext("/") { exchange ->
            val answer = "${exchange.requestMethod} ${exchange.requestURI} ${String(exchange.requestBody.readBytes())}".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val network = RemoteNetworkCapability(context)
        network.initConfig(5000, 1)
        val url = "http://127.0.0.1:${server.address.port}"
        // All three requests are sent in order while the list is built, each reusing the same
        // header map, before any line is printed.
        for ((name, response) in listOf("GET" to network.get(NetworkRequest("$url/credentials", headers, null)),
                "POST" to network.post(NetworkRequest("$url/credentials", headers, "{\"appId\":\"app-1\"}")),
                "GET" to network.get(NetworkRequest("$url/missing", headers, null)))) {
            println("B5 $name code=${response.code} headers=${response.headers} body=${response.body}")
        }
        server.stop(0)
    }
}
