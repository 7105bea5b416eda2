/*
 * Talks to an HTTPS panel whose base URL comes from a string resource. A small JSON metadata
 * document at that URL supplies the access, brand and update sections, while query modes on the
 * same URL handle device credentials, presence pings, logo bytes and APK downloads. Every request
 * URL starts from base(), and every call uses a client that does not follow redirects. fetchBrand
 * saves the brand JSON and logo under the app's files directory and publishes the logo digest and
 * name as observable state. latest builds a URL carrying the APK digest and version code, and
 * download parses that URL back, hashes the stream and compares the archive's package, version and
 * signers with the installed app.
 */
package app.daldeno.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.compose.runtime.mutableStateOf

import app.daldeno.engine.Net
import app.daldeno.engine.Remote

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * SonicTV panel client.
 */
object SonicPanel {

    /**
     * Redirects are not followed, so a 3xx response fails the isSuccessful checks instead of
     * leaving the base URL that base() validated. Built on Net.client, so the outside-hosts setting
     * reaches the panel too.
     */
    private val http = Net.client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Presence pings get a 7-second limit on the whole call, on top of the shared connect and read
     * timeouts.
     */
    private val presenceHttp = http.newBuilder()
        .callTimeout(7, TimeUnit.SECONDS)
        .build()

    /**
     * Matches lowercase hex SHA-256 digests, the form toHex produces, so plain string equality
     * with computed digests works.
     */
    private val digestPattern = Regex("[0-9a-f]{64}")

    /**
     * Fixed path for the logo; fetchBrand deletes it when no logo is offered.
     */
    fun logoFile(context: Context) = File(context.filesDir, "sonictv-logo.png")

    /**
     * Holds the logo value from the last successful fetchBrand, empty when there is none, so
     * observers can reload the file when it changes.
     */
    val logoRevision = MutableStateFlow<String?>(null)

    /** Last downloaded brand identity. */
    val brandTitle = mutableStateOf<String?>(null)

    /**
     * Throws IllegalArgumentException unless the configured URL is HTTPS with no username or
     * password, so every caller fails before any request is made.
     */
    private fun base(context: Context) = context.getString(R.string.sonic_panel_url)
        .toHttpUrl()
        .also { require(it.isHttps && it.username.isEmpty() && it.password.isEmpty()) }

    /**
     * Requires a 2xx response, a body of at most 64 KiB and a true "ok" field; any failure
     * surfaces as an exception.
     */
    private fun metadata(context: Context): JSONObject =
        http.newCall(Request.Builder().url(base(context)).build()).execute().use { response ->
            require(response.isSuccessful)
            val text = requireNotNull(response.body).source().run {
                // request(n) is true only if n bytes can be buffered, so asking for one byte past
                // 65536 rejects larger bodies before they are read as text.
                require(!request(64L * 1024L + 1L))
                readUtf8()
            }
            JSONObject(text).also { require(it.optBoolean("ok")) }
        }

    /** Verifies public account metadata without sending password material. */
    fun access(context: Context): JSONObject = metadata(context).getJSONObject("access")
        .also {
            // Saves the raw access object so cachedAccess can return it later without a network
            // call.
            context.getSharedPreferences("sonic_brand", Context.MODE_PRIVATE)
                .edit()
                .putString("access", it.toString())
                .apply()
        }

    /**
     * Missing or unparsable saved JSON yields an empty object instead of an exception.
     */
    fun cachedAccess(context: Context): JSONObject = runCatching {
        JSONObject(
            context.getSharedPreferences("sonic_brand", Context.MODE_PRIVATE)
                .getString("access", "{}") ?: "{}"
        )
    }.getOrDefault(JSONObject())

    /** The credential pair is sent only in the POST body. */
    fun device(context: Context, key: String, secret: String, enroll: Boolean): JSONObject {
        val url = base(context).newBuilder().addQueryParameter("mode", "device").build()
        val body = FormBody.Builder()
            .add("key", key)
            .add("secret", secret)
            .add("enroll", if (enroll) "1" else "0")
            .build()
        return http.newCall(Request.Builder().url(url).post(body).build()).execute().use {
            // A non-2xx reply throws IllegalStateException here, where metadata throws
            // IllegalArgumentException.
            check(it.isSuccessful) { "Check failed." }
            val text = requireNotNull(it.body).source().run {
                // The same one-past-the-limit probe caps the device reply at 4096 bytes.
                require(!request(4097))
                readUtf8()
            }
            JSONObject(text)
        }
    }

    /** Sends only session, sequence and playing state. */
    fun presence(context: Context, token: String, session: String, sequence: Int, playing: Boolean): Boolean {
        val url = base(context).newBuilder().addQueryParameter("mode", "presence").build()
        val body = JSONObject()
            .put("session", session)
            .put("sequence", sequence)
            .put("playing", playing)
            .toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        // Only the status decides the result and the body is not read; network errors still throw
        // from execute.
        return presenceHttp.newCall(request).execute().use { it.isSuccessful }
    }

    /** Fetches brand metadata and downloads the logo when it changed, verifying its digest and size. */
    @Synchronized
    @JvmStatic
    fun fetchBrand(context: Context): JSONObject {
        // Any failure from here on throws before the preferences and state updates at the end, so
        // the previously saved brand stays in place.
        val brand = metadata(context).getJSONObject("brand")
        val file = logoFile(context)
        // With the bundled-brand flag set, the logo counts as absent, which deletes any downloaded
        // file.
        val logo = if (context.resources.getBoolean(R.bool.sonic_use_bundled_brand)) "" else brand.optString("logo")
        if (logo.isEmpty()) {
            file.delete()
        } else if (digestPattern.matches(logo)) {
            // Skips the download when the previously saved brand names the same digest and the
            // file exists; the saved brand is read here, before it is overwritten further down.
            val cached = savedBrand(context).optString("logo") == logo && file.isFile
            if (!cached) {
                http.newCall(
                    Request.Builder()
                        .url(base(context).newBuilder().addQueryParameter("logo", logo).build())
                        .build()
                ).execute().use { response ->
                    require(response.isSuccessful)
                    val bytes = requireNotNull(response.body).source().run {
                        // Caps the logo at 2 MiB using the same one-extra-byte probe.
                        require(!request(2L * 1024L * 1024L + 1L))
                        readByteArray()
                    }
                    val actual = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
                    require(actual == logo)
                    // Decodes only the image header; bytes that are not a decodable image leave
                    // outWidth and outHeight at -1, which fails the 1..1024 check.
                    val bounds = android.graphics.BitmapFactory.Options()
                        .apply { inJustDecodeBounds = true }
                    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    require(bounds.outWidth in 1..1024 && bounds.outHeight in 1..1024)
                    // The bytes go to a temp file in the same directory and are then renamed onto
                    // the target, so the logo path never holds a partial write; the finally block
                    // removes the temp file if the rename failed.
                    val temp = File.createTempFile("sonic-logo-", ".png", context.filesDir)
                    try {
                        temp.writeBytes(bytes)
                        require(temp.renameTo(file))
                    } finally {
                        temp.delete()
                    }
                }
            }
        }
        context.getSharedPreferences("sonic_brand", Context.MODE_PRIVATE)
            .edit()
            .putString("colors", brand.toString())
            .apply()
        logoRevision.value = logo
        // A blank or missing name falls back to the fixed default title.
        brandTitle.value = brand.optString("name").ifBlank { "NexTube" }
        return brand
    }

    @JvmStatic
    fun savedBrand(context: Context): JSONObject = runCatching {
        JSONObject(
            context.getSharedPreferences("sonic_brand", Context.MODE_PRIVATE)
                .getString("colors", "{}") ?: "{}"
        )
    }.getOrDefault(JSONObject())

    /** Returns the panel's update when its version code is newer than the installed one. */
    fun latest(context: Context): Remote.Release? {
        val update = metadata(context).optJSONObject("update") ?: return null
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        // A missing code reads as 0, which is never newer than the installed version.
        if (update.optLong("code") <= installed.version()) return null
        val digest = update.getString("sha256")
        require(digestPattern.matches(digest))
        // The same URL serves as page and download link; download later reads the digest and code
        // back from its query.
        val senderToken = base(context).newBuilder()
            .addQueryParameter("apk", digest)
            .addQueryParameter("code", update.getLong("code").toString())
            .build()
            .toString()
        return Remote.Release(
            version = update.getString("version"),
            page = senderToken,
            download = senderToken
        )
    }

    /** Downloads and verifies a panel-proxied APK before Android installation. */
    fun download(context: Context, url: String, apk: File, progress: (Float) -> Unit) {
        val parsed = url.toHttpUrl()
        val digest = parsed.queryParameter("apk")
        val code = requireNotNull(parsed.queryParameter("code")?.toLongOrNull())
        require(digest != null && digestPattern.matches(digest))
        // Removing apk and code must leave exactly base(), so only URLs shaped like those from
        // latest, for the configured panel, are fetched.
        require(
            parsed.newBuilder().removeAllQueryParameters("apk")
                .removeAllQueryParameters("code").build() == base(context)
        )
        val messageDigest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        http.newCall(Request.Builder().url(parsed).build()).execute().use { response ->
            require(response.isSuccessful)
            val body = requireNotNull(response.body)
            // contentLength is -1 when unknown; that passes the cap check, and the running count
            // in the loop still enforces the 150 MiB limit.
            val total = body.contentLength()
            require(total <= 150L * 1024L * 1024L)
            body.byteStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        downloaded += size
                        require(downloaded <= 150L * 1024L * 1024L)
                        messageDigest.update(buffer, 0, size)
                        output.write(buffer, 0, size)
                        // Capped at 0.99, so this loop never reports completion; for example, 75
                        // MiB of 150 MiB reports 0.5.
                        if (total > 0) progress((downloaded.toFloat() / total).coerceAtMost(0.99f))
                    }
                }
            }
        }
        // The hash is checked only after the whole file is written; a mismatch throws.
        require(messageDigest.digest().toHex() == digest)
        verifyPackage(context, apk, code)
    }

    /** Compares the update to the installed package using Android's APK parser. */
    private fun verifyPackage(context: Context, apk: File, code: Long) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val manager = context.packageManager
        val installed = manager.getPackageInfo(context.packageName, flags)
        val candidate = requireNotNull(manager.getPackageArchiveInfo(apk.path, flags))
        // The archive must have the installed package's name and the version code carried in the
        // URL, and that code must still exceed the installed one.
        require(candidate.packageName == installed.packageName && candidate.version() == code)
        require(code > installed.version())
        val signers = signersOf(installed)
        // Signer sets must be non-empty and equal, so an archive signed with other certificates
        // fails.
        require(signers.isNotEmpty() && signersOf(candidate) == signers)
    }

    @Suppress("DEPRECATION")
    private fun signersOf(info: android.content.pm.PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }.orEmpty()
        // Signatures are compared as char strings in a set, so their order and duplicates do not
        // matter.
        return signers.map { it.toCharsString() }.toSet()
    }

    private fun PackageInfo.version(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }

    /**
     * Bytes 0x0a and 0xff give "0aff"; the lowercase output matches digestPattern.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
