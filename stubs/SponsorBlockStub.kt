// Stands in for the SponsorBlock API (sponsor.ajay.app): `/api/skipSegments/<sha256 prefix>`
// answers the catalogue videos whose id hashes to that prefix, with segments placed by length.
package stubs

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object SponsorBlockStub {
    fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun segments(r: Req): Res {
        val prefix = r.path.substringAfterLast('/').lowercase()
        val cats = Json.parseToJsonElement(r.q("categories") ?: "[\"sponsor\"]").jsonArray.map { it.jsonPrimitive.content }.toSet()
        val hits = Catalog.videos.filter { !it.short && sha(it.id).startsWith(prefix) }.mapNotNull { v ->
            val l = v.len.toDouble()
            // Unlike the real API, which returns submitted segments, these come from the length
            // alone: sponsor 15 s from 10%, outro from 92% to the end, highlight at 60%.
            val all = listOf(
                Triple("sponsor", l * 0.1, l * 0.1 + 15), Triple("outro", l * 0.92, l),
                Triple("poi_highlight", l * 0.6, l * 0.6),
            ).filter { it.first in cats }.ifEmpty { return@mapNotNull null }
            o("videoID" to v.id, "hash" to sha(v.id), "segments" to all.map { (c, s, e) ->
                o("category" to c, "actionType" to if (c == "poi_highlight") "poi" else "skip", "segment" to listOf(s, e).map { Math.round(it * 10) / 10.0 },
                    "UUID" to sha(v.id + c), "videoDuration" to v.len, "locked" to 0, "votes" to 3)
            })
        }
        return if (hits.isEmpty()) text("Not Found", code = 404) else json(hits)
    }
}
