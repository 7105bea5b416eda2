// Stands in for GitHub: the player-clients catalog (raw.githubusercontent.com .../clients.json)
// and the releases list (api.github.com /repos/<owner>/<repo>/releases), read from stubs/github/.
package stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

object GitHubStub {
    fun serve(r: Req): Res {
        val file = when {
            r.path.endsWith("/clients.json") -> "clients.json"
            r.host == "api.github.com" && r.path.endsWith("/releases") -> "releases.json"
            else -> return json(o("message" to "Not Found"), 404)
        }
        val body = File(Stubs.dir, "github/$file").readText()
        if (file == "clients.json") return text(body)
        // per_page cuts the list, newest first as GitHub lists them
        val all = Json.parseToJsonElement(body) as JsonArray
        return json(all.take(r.q("per_page")?.toIntOrNull() ?: 30))
    }
}
