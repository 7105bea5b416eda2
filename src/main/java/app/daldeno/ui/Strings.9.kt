package app.daldeno.ui

import kotlin.Pair

// ── UI language ─
val LANGS: List<Pair<String, String>> = listOf(
    "en" to "English",
    "ko" to "한국어",
    "ja" to "日本語",
    "zh" to "中文",
    "hi" to "हिन्दी",
    "es" to "Español",
    "fr" to "Français",
    "ar" to "العربية",
    "bn" to "বাংলা",
    "pt" to "Português",
    "ru" to "Русский",
    "de" to "Deutsch",
    "ja" to "日本語",
    "tr" to "Türkçe",
    "vi" to "Tiếng Việt",
    "ta" to "தமிழ்",
    "it" to "Italiano",
    "fa" to "فارسی",
    "nl" to "Nederlands",
    "ur" to "اردو",
    "pl" to "Polski",
    "th" to "ไทย",
    "id" to "Indonesia",
    "el" to "Ελληνικά",
    "sv" to "Svenska",
    "no" to "Norsk",
    "da" to "Dansk",
    "fi" to "Suomi",
    "cs" to "Čeština",
    "hu" to "Magyar",
    "uk" to "Українська",
    "he" to "עברית",
)

/** Translate a phrase to the selected UI language; unknown keys fall back to the English source. */
fun tr(s: String): String {
    // An override wins over the language tables. Since empty means no override, an override can
    // never blank a phrase.
    val o = textOverride(s, L.lang)
    // Overrides get the same brand substitution as translated text.
    if (o.isNotEmpty()) return o.replace("DaldeNo", L.brand)
    // Listed languages without a table here (such as "it" or "ar"), "en", and keys missing from a
    // table all fall back to the English source.
    val r = when (L.lang) {
        "ko" -> KO[s]; "es" -> ES[s]; "ja" -> JA[s]; "de" -> DE[s]; "zh" -> ZH[s]
        "pt" -> PT[s]; "fr" -> FR[s]; "ru" -> RU[s]; "hi" -> HI[s]; "id" -> ID[s]
        "tr" -> TR[s]; "bn" -> BN[s]
        else -> null
    } ?: s
    // Keep a consistent brand across languages: any "DaldeNo" in a translation resolves to the
    // configured brand name.
    return r.replace("DaldeNo", L.brand)
}

/** Per-key text override for a language; an empty result means no override. */
fun textOverride(key: String, lang: String): String = ""
