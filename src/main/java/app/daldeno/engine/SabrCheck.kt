package app.daldeno.engine

import okhttp3.Request

/** Prints what one SABR resolve finds and times range reads on a 360p–720p video
	format and the first audio format. */
suspend fun sabrCheck(id: String, log: (String) -> Unit) {
	val started = System.currentTimeMillis()
	// If the resolve fails, the check logs the error and stops.
	val stream = try {
		YouTube.sabr(id)
	} catch (error: Exception) {
		log("sabr-check failed: $error")
		return
	}
	log(
		"sabr-check ${stream.client} ${stream.title} video=${stream.video.size} audio=${stream.audio.size}" +
				" caps=${stream.captions.size} ms=${System.currentTimeMillis() - started}",
	)

	val client = Net.client
	val formats = try {
		listOf(
			stream.video.first { it.height in 360..720 },
			stream.audio.first(),
		)
	} catch (error: NoSuchElementException) {
		log("sabr-check failed: $error")
		return
	}
	for (format in formats) {
		// Each format gets two 1,000,000-byte reads, from the start and from the midpoint, since
		// Range ends are inclusive.
		for (start in listOf(0L, format.contentLength / 2)) {
			val begun = System.currentTimeMillis()
			// A failed request is logged as code 0 with -1 bytes rather than ending the loop.
			val (code, bytes) = runCatching {
				val request = Request.Builder()
					.url(format.url)
					.header("Range", "bytes=$start-${start + 999_999}")
					.build()
				client.newCall(request).execute().use { it.code to it.body!!.bytes().size }
			}.getOrDefault(0 to -1)
			log("  itag ${format.itag} from $start: $code $bytes bytes in ${System.currentTimeMillis() - begun} ms")
		}
	}

	// Fetch the first caption track and log the start of its body.
	stream.captions.firstOrNull()?.let { caption ->
		val body = runCatching { Net.get(YouTube.captionUrl(caption)) }.getOrElse { "failed: $it" }
		log("  caption ${caption.lang}: ${body.take(100).replace("\n", " | ")}")
	}
}
