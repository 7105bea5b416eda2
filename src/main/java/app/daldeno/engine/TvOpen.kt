package app.daldeno.engine

import okhttp3.Request

// One request with range=0-0 per probe URL; true only if all succeed, any error is a false.
internal suspend fun tvOpen(urls: List<String>): Boolean = urls.all { u ->
    runCatching {
        // Appends with &, so each URL must already carry a query.
        val req = Request.Builder().url(u + "&range=0-0").build()
        // Stops at the first failure; an empty list gives true.
        Net.client.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
