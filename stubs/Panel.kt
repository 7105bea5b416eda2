// Stands in for the SonicTV access panel (SonicPanel: base, ?logo=, ?apk=, ?mode=device,
// ?mode=presence; and the sign-in POST of SonicLoginActivity.verify). It is not rebuilt: it always
// refuses (403 for reads, 401 for sign-ins and posts, ok:false) and never grants. It serves https
// with a self-signed certificate for 127.0.0.1/localhost made by keytool at start (this JVM is set
// to trust it), and the same refusals for panel.* hosts sent to the outside-hosts server.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Panel {
    /** Starts the panel and returns its https base. */
    fun start(): String {
        val pw = "stubpass".toCharArray()
        val dir = kotlin.io.path.createTempDirectory("daldeno-panel").toFile()
        val keys = File(dir, "panel.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", String(pw), "-keypass", String(pw))
            .redirectErrorStream(true).start()
        check(p.waitFor() == 0) { "keytool: " + p.inputStream.readBytes().decodeToString() }
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, pw) } }
        val server = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }.keyManagers, null, null)
        }
        trust(ks.getCertificate("panel") as X509Certificate, dir)
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(server)
        https.createContext("/") { ex -> Stubs.answer(ex, ::refuse) }
        https.executor = Stubs.pool
        https.start()
        return "https://127.0.0.1:" + https.address.port
    }

    /** Also answers panel.* requests that reach the outside-hosts server through the setting. */
    fun refuse(r: Req): Res =
        if (r.method == "POST") json(o("ok" to false, "error" to "Access denied"), 401)
        else json(o("ok" to false, "error" to "This device has no access"), 403)

    /** Trusts the JDK's CAs plus [cert], for OkHttp (default trust store) and HttpsURLConnection. */
    private fun trust(cert: X509Certificate, dir: File) {
        val ts = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        runCatching {
            val cacerts = KeyStore.getInstance(KeyStore.getDefaultType())
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { cacerts.load(it, null) }
            cacerts.aliases().toList().forEach { ts.setCertificateEntry(it, cacerts.getCertificate(it)) }
        }
        ts.setCertificateEntry("daldeno-panel-stub", cert)
        val file = File(dir, "trust.p12")
        file.outputStream().use { ts.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val ctx = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ts) }.trustManagers, null)
        }
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
    }
}
