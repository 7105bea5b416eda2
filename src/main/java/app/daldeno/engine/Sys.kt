package app.daldeno.engine

import coil3.ComponentRegistry
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import java.text.DateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object Sys {
    val IO: CoroutineDispatcher = Dispatchers.IO

    fun nowMs(): Long = System.currentTimeMillis()
    /**
     * Needs an explicit offset in the string; one without an offset, or any unparsable input,
     * yields null instead of throwing.
     */
    fun isoSeconds(s: String): Long? = runCatching { OffsetDateTime.parse(s).toEpochSecond() }.getOrNull()

    fun today(): String = LocalDate.now().toString()          // yyyy-MM-dd, local date
    fun hour(): Int = LocalTime.now().hour                     // 0-23, local

    /**
     * Uses the default locale and time zone.
     */
    fun shortTime(ms: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))     // localized 14:03 / 2:03 PM

    // Country + language display names in the given language; the code itself when no name is known.
    fun countryName(code: String, lang: String): String {
        return Locale("", code).getDisplayCountry(Locale(lang)).ifEmpty { code }
    }
    fun languageName(code: String, lang: String): String {
        // The display name covers the whole tag, so a region or script also shows up in
        // parentheses after the language.
        return Locale.forLanguageTag(code).getDisplayName(Locale(lang)).ifEmpty { code }
    }

    // The system locale's language.
    fun deviceLanguage(): String = Locale.getDefault().language

    // Device region (system locale country).
    fun deviceRegion(): String = Locale.getDefault().country

    /**
     * ConcurrentHashMap rejects null keys and values with an exception.
     */
    fun <K, V> concurrentMap(): MutableMap<K, V> = ConcurrentHashMap()

    // Host OS name and architecture; empty when the property is unset.
    fun osName(): String = System.getProperty("os.name").orEmpty()
    fun osArch(): String = System.getProperty("os.arch").orEmpty()

    // Coil fetches network images through the shared OkHttp client.
    fun imageNetwork(b: ComponentRegistry.Builder) {
        b.add(OkHttpNetworkFetcherFactory(callFactory = { Net.client }), Uri::class)
    }
}
