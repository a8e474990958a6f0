/*
 * Tests the credential library's parts under Robolectric: compact JWS assembly and its checks, the
 * certificate header, URLs built from GRS roots, the header map builder, the no-op analytics sink,
 * and the HTTP capability against a local server. The key and certificate come from a PKCS12 file
 * in the test resources, loaded once per test instance. Signing is done in the test with the JDK's
 * Signature, while the JWS object assembles the three parts and checks that none is empty.
 */
package credential.remote

import android.util.Base64
import com.huawei.wisesecurity.ucs.credential.outer.GrsCapability
import com.huawei.wisesecurity.ucs.credential.outer.NetworkRequest
import com.sun.net.httpserver.HttpServer
import credential.base.core.exception.CredentialException
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialLibraryTest {
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        File("src/test/resources/credential.p12").inputStream().use { load(it, "changeit".toCharArray()) }
    }
    private val certificate: Certificate = keyStore.getCertificate("credential")

    /**
     * Decodes one URL-safe Base64 JWS part and parses it as JSON.
     */
    private fun decode(part: String) = JSONObject(String(Base64.decode(part, Base64.URL_SAFE)))

    private fun signature(algorithm: String) = Signature.getInstance(algorithm)

    @Test
    fun composesASignedCompactJws() {
        val jws = CredentialJws()
        jws.setHeader(CredentialJws.TaHeader("ES256", arrayOf(certificate), "fingerprint").toString())
        jws.setPayload(CredentialJws.JwsPayload(1, 2, "com.example", "app-1", 3, "com.example.app", "cert-fp").toString())
        val input = jws.signingInput
        // ES256 in JWS uses the raw r and s halves rather than DER, which is the form P1363
        // produces. The signature is then set as URL-safe Base64 without padding or line breaks.
        val signer = signature("SHA256withECDSAinP1363Format")
        signer.initSign(keyStore.getKey("credential", "changeit".toCharArray()) as PrivateKey)
        signer.update(input.toByteArray())
        jws.setSignature(Base64.encodeToString(signer.sign(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))

        // The compact form is header.payload.signature, and its first two parts must equal the
        // signing input exactly. Verifying over that input therefore checks the assembled string
        // too.
        val (header, payload, signed) = jws.jws.split(".")
        assertEquals(input, "$header.$payload")
        val verifier = signature("SHA256withECDSAinP1363Format")
        verifier.initVerify(certificate.publicKey)
        verifier.update(input.toByteArray())
        assertTrue(verifier.verify(Base64.decode(signed, Base64.URL_SAFE)))
        val headerJson = decode(header)
        // The header keeps the algorithm and puts the fingerprint in cty. Its kid decodes to a
        // small JSON object with a length of 32.
        assertEquals(listOf("ES256", "fingerprint", "{\"len\":32}"),
            listOf(headerJson["alg"], headerJson["cty"], String(Base64.decode(headerJson.getString("kid"), Base64.URL_SAFE))))
        // x5c holds the DER certificate in standard Base64, not in the URL-safe form used for the
        // parts.
        assertEquals(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP), headerJson.getJSONArray("x5c")[0])
        assertEquals("cert-fp", decode(payload)["appCertFP"])
    }

    @Test
    fun keepsAtMostThreeCertificates() {
        // Four copies go in and three come out in x5c.
        val header = CredentialJws.TaHeader("ES256", Array(4) { certificate }, "fp").toString()
        assertEquals(3, decode(header).getJSONArray("x5c").length())
    }

    @Test
    fun refusesAJwsWithAnEmptyPart() {
        val jws = CredentialJws()
        // Error 1006 is raised for a missing header and then for an empty payload. The full jws
        // also needs the signature before it can be built.
        assertEquals(1006L, assertThrows(CredentialException::class.java) { jws.signingInput }.errorCode)
        jws.setHeader("h")
        jws.setPayload("")
        assertEquals(1006L, assertThrows(CredentialException::class.java) { jws.signingInput }.errorCode)
        jws.setPayload("p")
        assertEquals(1006L, assertThrows(CredentialException::class.java) { jws.jws }.errorCode)
        jws.setSignature("s")
        assertEquals("h.p.s", jws.jws)
    }

    @Test
    fun givesTheCredentialAndCdnUrls() {
        val roots = mapOf("com.huawei.tsms/ROOT" to "https://root.example", "com.huawei.tsms/CDN" to "https://cdn.example")
        // The lambda answers only for the two known service and key pairs. getValue throws for any
        // other pair, so a lookup of another key would fail the test.
        val urls = GrsUrlProvider(GrsCapability { service, key -> roots.getValue("$service/$key") })
        // Paths are appended to the roots: /tsms/v2/credentials after ROOT, and /tsms/ followed by
        // the two arguments after CDN.
        assertEquals("https://root.example/tsms/v2/credentials", urls.credentialsUrl)
        assertEquals("https://cdn.example/tsms/base/type", urls.getCdnUrl("base", "type"))
    }

    @Test
    fun buildsAFreshOrderedHeaderMapAndDiscardsEvents() {
        val builder = HeaderMapBuilder()
        val headers = builder.build()
        headers["z"] = "1"
        headers["a"] = "2"
        // Keys come back in insertion order, and each build returns a new, empty map.
        assertEquals(listOf("z", "a"), headers.keys.toList())
        assertNotSame(headers, builder.build())
        assertTrue(builder.build().isEmpty())
        // The builder passed here throws if called, so the test passes only if onEvent never
        // builds the event's map.
        NoOpHaCapability().onEvent(RuntimeEnvironment.getApplication(), "event") { throw AssertionError("built") }
    }

    @Test
    fun sendsGetAndPostAndReadsTheErrorBody() {
        // Port 0 lets the system pick a free port. The handler echoes the method, the X-Id header
        // and the body, and answers 404 only for /missing.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val answer = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Id")} ${String(body)}".toByteArray()
            exchange.responseHeaders.add("X-Reply", "yes")
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val network = RemoteNetworkCapability(RuntimeEnvironment.getApplication())
            network.initConfig(5000, 1)
            val url = "http://127.0.0.1:${server.address.port}"
            val got = network.get(NetworkRequest("$url/items", mapOf("X-Id" to "7"), null))
            // A GET sends no body, hence the trailing space. Response header names are looked up
            // in lower case.
            assertEquals(listOf(200, "GET 7 ", listOf("yes")), listOf(got.code, got.body, got.headers["x-reply"]))
            val posted = network.post(NetworkRequest("$url/items", mapOf("X-Id" to "8"), "{\"a\":1}"))
            assertEquals(listOf(200, "POST 8 {\"a\":1}"), listOf(posted.code, posted.body))
            val missing = network.get(NetworkRequest("$url/missing", emptyMap(), null))
            // The 404 body is still read, and with no X-Id header the echo shows null.
            assertEquals(listOf(404, "GET null "), listOf(missing.code, missing.body))
        } finally {
            // Stopping the server in finally frees the port even when an assert fails.
            server.stop(0)
        }
    }

    @Test
    fun failsInitWithoutAContext() {
        // Without a context, initConfig fails with code 2001.
        val error = assertThrows(CredentialException::class.java) { RemoteNetworkCapability(null).initConfig(5000, 1) }
        assertEquals(2001L, error.errorCode)
    }
}
