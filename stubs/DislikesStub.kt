// Stands in for the Return YouTube Dislike API (returnyoutubedislikeapi.com): `/votes?videoId=`
// answers likes and dislikes computed from the catalogue video's views.
package stubs

object DislikesStub {
    fun votes(id: String?): Res {
        val v = Catalog.video(id) ?: return text("Not Found", code = 404)
        val dislikes = v.views / 900
        return json(o("id" to v.id, "dateCreated" to Catalog.date(v.days).toString() + "T00:00:00Z", "likes" to v.likes,
            "dislikes" to dislikes, "rating" to 1 + 4.0 * v.likes / (v.likes + dislikes), "viewCount" to v.views, "deleted" to false))
    }
}
