/*
 * Builds ranked video lists for a home feed, a discovery feed and a shorts feed. Each entry point
 * gathers candidates from the subscription feed, related lists, keyword searches, favoured
 * channels and channels reached through related videos. Remote fetches run concurrently and go
 * through a time-limited cache keyed by source. All candidates then pass through rank, which
 * scores, merges duplicates and enforces variety caps. The cache, the per-video impression counts
 * and the first-seen source map live for the life of the instance; only the cache can be cleared.
 */
package app.daldeno.rec

import app.daldeno.data.Meta
import app.daldeno.data.Store
import app.daldeno.data.Taste
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class Recommender(private val store: Store, internal val feed: Feed) {

  /**
   * Cache key → (time stored, candidates); ttl values passed to pool are in the same units as
   * now().
   */
  private val pools = Sys.concurrentMap<String, Pair<Long, List<Cand>>>()
  private val impressions = Sys.concurrentMap<String, Int>()   // videoId → times shown; backs off repeats
  private fun shown(list: List<Video>) { list.forEach { impressions[it.id] = (impressions[it.id] ?: 0) + 1 } }

  /**
   * A fresh entry is returned without fetching. On a failed fetch the old list, or an empty one,
   * is stored under a new timestamp, so the failure is not retried until ttl passes again.
   * Cancellation is rethrown so coroutine cancellation still propagates.
   */
  internal suspend fun pool(key: String, ttl: Long, fetch: suspend () -> List<Cand>): List<Cand> {
    val c = pools[key]
    if (c != null && now() - c.first < ttl) return c.second
    val v = try { fetch() } catch (e: CancellationException) { throw e } catch (e: Exception) { pools[key]?.second ?: emptyList() }
    pools[key] = now() to v
    return v
  }

  internal suspend fun search(q: String, src: String, tag: String?, shorts: Boolean): List<Cand> {
    // In shorts mode a video counts when flagged short or when its length is 1..SHORT_MAX.
    // Otherwise only the flag excludes it.
    val page = YouTube.search(q, if (shorts) YouTube.Filter.SHORT else YouTube.Filter.VIDEOS).items.filterIsInstance<Video>()
    return page
      .filter { if (shorts) it.short || it.lengthSec in 1..SHORT_MAX else !it.short }
      .map { Cand(it, src, tag) }
  }

  fun needsTopics(): Boolean {
    val t = store.taste.value; val l = store.lib.value
    // && binds tighter than ||, so this reads: no keyword weights, and either (an active profile
    // with no channel weights) or (no history and no subscriptions).
    return t.kw.isEmpty() && (Profiles.active(store).isNotEmpty() && t.ch.isEmpty() || l.hist.isEmpty() && l.subs.isEmpty())
  }

  suspend fun home(n: Int = 60, skip: Set<String> = emptySet()): List<Video> = withContext(Dispatchers.Default) {
    val t = store.taste.value
    val l = store.lib.value
    val cands = mutableListOf<Cand>()
    t.related.forEach { (_, ms) -> cands += ms.map { Cand(it.video(), "rel") } }
    // The feed is fetched only when the cache is empty. Only non-short videos from the last 14
    // days (14 × 86400) are kept.
    cands += feed.cached().ifEmpty { feed.all() }.filter { !it.short && now() - it.publishedAt < 14L * 86400 }.map { Cand(it, "sub") }

    val topK = t.kw.entries.filter { it.value > 0.5 }.sortedByDescending { it.value }.take(15).toMutableList()
    val pick = mutableListOf<String>()
    // Weighted draw without replacement, weight √score. For scores 4 and 1 the weights are 2 and
    // 1, so the first is drawn with chance 2/3. With r = 2.5, r falls to 0.5 and then to −0.5, so
    // index 1 is chosen.
    while (pick.size < 5 && topK.isNotEmpty()) {
      var r = rnd.nextDouble() * topK.sumOf { sqrt(it.value) }
      var idx = topK.indexOfFirst { e -> r -= sqrt(e.value); r <= 0 }
      // Guards against floating rounding leaving r just above zero after the last entry.
      if (idx < 0) idx = topK.size - 1
      pick += topK.removeAt(idx).key
    }
    // Adds up to two strong keywords for the current time bucket that the random draw missed.
    val timed = t.kwTime[Learn.bucket()].orEmpty().entries.filter { it.value > 0.8 && it.key !in pick }
      .sortedByDescending { it.value }.take(2).map { it.key }
    val kws = pick + timed
    val kwPools = kws.map { kw -> async { pool("kw:$kw", 1_800) { search(kw, "kw", null, false) } } }

    val hotCh = t.ch.entries.sortedByDescending { it.value }.filter { it.value > 1.5 && it.key !in l.subs }.map { it.key }.take(4)
    val chPools = hotCh.map { id -> async { pool("ch:$id", 3_600) { YouTube.channelVideos(id).first.map { Cand(it, "chan") } } } }

    // 2nd-degree: channels several taste seeds point at
    val seedCh = l.hist.take(300).associate { it.id to it.authorId }
    val hops = HashMap<String, MutableSet<String>>()
    // Counts, for every author in the related lists, how many distinct history channels lead to
    // it. Seeds missing from the first 300 history entries, or with an empty author, are skipped.
    for ((seed, ms) in t.related) {
      val src = seedCh[seed]?.ifEmpty { null } ?: continue
      for (m in ms) if (m.authorId.isNotEmpty() && m.authorId != src) hops.getOrPut(m.authorId) { HashSet() } += src
    }
    // A channel qualifies only when two or more distinct source channels point at it.
    val near = hops.entries.filter { it.value.size >= 2 && it.key !in l.subs && it.key !in hotCh && it.key !in t.hiddenChannels && (t.ch[it.key] ?: 0.0) > -1.0 }
      .sortedByDescending { it.value.size }.take(3).map { it.key }
    val nearPools = near.map { id -> async { pool("rel:$id", 3_600) { YouTube.channelVideos(id).first.map { Cand(it, "near") } } } }
    cands += kwPools.awaitAll().flatten() + chPools.awaitAll().flatten() + nearPools.awaitAll().flatten()

    if (cands.size < 30) {
      // Topics are mixed in only when there is no active profile or no keyword was picked. At most
      // 4 queries run.
      val queries = (kws + if (Profiles.active(store).isEmpty() || kws.isEmpty()) topics.shuffled(rnd) else emptyList()).distinct().take(4)
      cands += queries.map { q -> async { pool("pop:$q", 900) { search("$q ${Learn.bucket()}", "pop", q, false) } } }.awaitAll().flatten()
    }
    // The first pool to surface a video is the one recorded. A null tag is stored as an empty
    // string, which sourceOf turns back into null.
    for (c in cands) if (c.v.id !in sources) sources[c.v.id] = c.src to (c.tag ?: "")

    // Only home results count as impressions. discover and shorts leave the counters unchanged.
    rank(cands, n, skip, t, l.hist.associateBy { it.id }, false).also { shown(it) }
  }

  private val sources = Sys.concurrentMap<String, Pair<String, String>>()   // videoId → pool and tag that surfaced it
  fun sourceOf(id: String): Pair<String, String?>? = sources[id]?.let { it.first to it.second.ifEmpty { null } }

  suspend fun discover(n: Int = 40, skip: Set<String> = emptySet()): List<Video> = withContext(Dispatchers.Default) {
    val known = store.taste.value.kw.keys.map { it.lowercase() }.toSet()
    val cands = topics.filter { it.lowercase() !in known }.shuffled(rnd).take(6)
    val res = cands.map { q -> async { pool("disc:$q", 86_400) { search(q, "pop", q, false) } } }.awaitAll().flatten()
    // Ranks against a default Taste() rather than the stored one, so the user's weights and hidden
    // lists do not apply here.
    rank(res, n, skip, Taste(), store.lib.value.hist.associateBy { it.id }, false)
  }

  suspend fun shorts(n: Int = 10, skip: Set<String> = emptySet()): List<Video> = withContext(Dispatchers.Default) {
    val t = store.taste.value
    val l = store.lib.value
    val cands = mutableListOf<Cand>()
    cands += feed.cached().filter { it.short }.map { Cand(it, "sub") }
    val hotCh = t.ch.entries.sortedByDescending { it.value }.filter { it.value > 0.5 && it.key !in l.subs }.map { it.key }.take(6)
    val topK = t.kw.entries.sortedByDescending { it.value }.filter { it.value > 0.5 }.map { it.key }.take(5)
    val jobs = hotCh.map { id -> async { pool("shorts-ch:$id", 3_600) { YouTube.channelShorts(id).map { Cand(it, "sub") } } } } +
      topK.map { kw -> async { pool("shorts-kw:$kw", 1_800) { search(kw, "kw", null, true) } } } +
      listOf(async {
        pool("shorts-fallback", 3_600) {
          // This fallback pool runs on every call, alongside the channel and keyword pools.
          feed.cached().filter { it.short }.sortedByDescending { it.publishedAt }.take(20).map { Cand(it, "sub") } +
            Learn.DEFAULT_KW.shuffled(rnd).take(3).flatMap { search(it, "kw", null, true) }
        }
      })
    cands += jobs.awaitAll().flatten()
    // Drops shorts seen within the last 30 days. Passing an empty history with shorts = true skips
    // the progress and impression checks in rank.
    val seen = t.seen.filterValues { now() - it < 30L * 86400 }.keys
    rank(cands.filter { it.v.id !in seen }, n, skip, t, emptyMap(), shorts = true)
  }

  private fun rank(items: List<Cand>, n: Int, skip: Set<String>, t: Taste, hist: Map<String, Meta>, shorts: Boolean): List<Video> {
    val lib = store.lib.value
    val bad = t.hiddenVideos.toSet() + lib.dislikes + skip
    val hiddenCh = t.hiddenChannels.toSet()

    val sourceBoost = mapOf(
      "sub" to (if (Profiles.active(store).isEmpty()) .6 else .0),
      "rel" to .5, "chan" to .4,
      "near" to .35,
      "kw" to .25, "pop" to .0,
    )

    val timeBias = t.kwTime[Learn.bucket()].orEmpty()
    val trendAware = lib.hist.size >= 80
    // per-video winning keyword, used to cap how many picks share one keyword
    val winKw = HashMap<String, String?>()

    val best = HashMap<String, Pair<Double, Cand>>()
    val chCount = lib.hist.take(10).groupingBy { it.authorId }.eachCount()
    for (c in items) {
      val v = c.v
      if (v.id in bad || v.channelId in hiddenCh) continue
      var penalty = .0
      if (!shorts) {
        val pos = lib.pos[v.id]
        // Skips a video whose first position value exceeds 80% of the second, e.g. 50 of 60. Above
        // 15% it only gets a 0.2 penalty.
        if (pos != null && pos.getOrElse(1) { 0L } > 0 && pos[0] > pos[1] * .8) continue
        if (v.id in hist && pos == null) continue
        if (pos != null && pos.getOrElse(1) { 0L } > 0 && pos[0] > pos[1] * .15) penalty = .2
        val seen = impressions[v.id] ?: 0
        // dropped after five impressions
        if (seen >= 5) continue
        // penalty is subtracted from the score, so repeat impressions sink a video.
        penalty += when { seen >= 3 -> .8; seen >= 1 -> .3; else -> .0 }
      }
      val sessionCount = chCount[v.channelId] ?: 0
      // Counts come from the 10 most recent history entries. 2–4 hits from one channel give a 0.15
      // bonus, and 5 or more give a 0.1 penalty.
      if (v.channelId.isNotEmpty()) penalty += when { sessionCount >= 5 -> .1; sessionCount >= 2 -> -.15; else -> .0 }

      val toks = Learn.tokens(v.title, listOfNotNull(c.tag))
      val lowerToks = Learn.words(v.title).filterNot { it in toks }
      // This n is the token count and shadows the requested result size inside the loop.
      val n = (toks.size + lowerToks.size).coerceAtLeast(1)
      // Words from Learn.tokens count fully and the remaining title words count half, normalised
      // by √count. Weights 2 and 1 give (2 + 0.5)/√2 ≈ 1.77.
      val kwScore = (toks.sumOf { t.kw[it] ?: .0 } + lowerToks.sumOf { t.kw[it] ?: .0 } * .5) / Math.sqrt(n.toDouble())
      val timeScore = (toks + lowerToks).sumOf { timeBias[it] ?: .0 } / Math.sqrt(n.toDouble())

      // once history is large, popular items unrelated to the user's taste are pushed down
      if (trendAware && c.src == "pop" && kwScore <= .05 && (t.ch[v.channelId] ?: .0) <= .0) penalty += .35
      // Uses the source tag when there is one. Otherwise it takes the strongest title word
      // weighted above 0.5, or null.
      winKw[v.id] = c.tag?.lowercase() ?: (toks + lowerToks).filter { (t.kw[it] ?: .0) > .5 }.maxByOrNull { t.kw[it] ?: .0 }
      // A publishedAt of 0 never counts as fresh.
      val fresh = v.publishedAt > 0 && now() - v.publishedAt < 3 * 86400
      var score =
        (t.ch[v.channelId] ?: .0) * .5 +
        kwScore * .6 +
        timeScore.coerceIn(-2.0, 3.0) * .3 +
        (sourceBoost[c.src] ?: .0) +
        log10(v.views + 1.0) * .1 / 7 +
        (if (fresh) .25 else .0) +
        gauss() * .2 -
        penalty

      // A video found by several pools keeps its best score plus 0.15 per extra sighting, along
      // with the candidate that scored higher. Scores 0.4 and 0.7 become 0.85.
      best[v.id] = best[v.id]?.let { (s, kept) ->
        (max(s, score) + .15) to if (score > s) c else kept
      } ?: (score to c)
    }

    val out = best.values.sortedByDescending { it.first }
    // Shuffled search-sourced candidates reserved for every fifth slot. They may repeat entries of
    // out, and seen rejects the second copy.
    val floor = out.filter { it.second.src == "pop" || it.second.src == "kw" }.map { it.second }.shuffled(rnd).toMutableList()
    val res = ArrayList<Video>()
    val seen = HashSet<String>()
    val perChannel = HashMap<String, Int>()
    val capCh = if (shorts) 2 else 3

    // titles whose word sets overlap a kept title's too much are skipped
    val seenGrams = ArrayList<Set<String>>()
    // per-keyword count, capped at 3 within the first 20 picks
    val perSeed = HashMap<String, Int>()
    fun wordsOf(s: String) = Learn.letterRuns(s.lowercase()).filter { it.length >= 2 }.toSet()
    // Jaccard overlap of at least 0.6, checked only when both sets have at least 3 words.
    // {a,b,c,d} against {a,b,c,e} gives 3/5 = 0.6, so they count as alike.
    fun alike(a: Set<String>, b: Set<String>) = a.size >= 3 && b.size >= 3 && a.count { it in b }.toDouble() / (a.size + b.size - a.count { it in b }) >= .6

    fun take(c: Cand): Boolean {
      val v = c.v
      if (v.id in seen) return false
      // Videos with an empty channel id are not capped.
      if ((perChannel[v.channelId] ?: 0) >= capCh && v.channelId.isNotEmpty()) return false
      if ((t.ch[v.channelId] ?: .0) <= -3.0) return false
      val grams = wordsOf(v.title)
      if (seenGrams.any { alike(it, grams) }) return false
      val via = winKw[v.id]
      // The 3-per-keyword cap applies only while fewer than 20 videos are picked.
      if (via != null && res.size < 20 && (perSeed[via] ?: 0) >= 3) return false
      if (via != null) perSeed[via] = (perSeed[via] ?: 0) + 1
      seenGrams += grams
      seen += v.id; perChannel[v.channelId] = (perChannel[v.channelId] ?: 0) + 1
      res += v
      return true
    }
    for ((_, c) in out) {
      if (res.size >= n) break
      // Before slots 5, 10 and so on, floor entries are popped from the end until one is accepted
      // or floor runs out. The ranked c is then still offered for the following slot. The result
      // can hold fewer than n videos when out runs out.
      if ((res.size + 1) % 5 == 0) {
        while (floor.isNotEmpty() && !take(floor.removeAt(floor.size - 1))) {}
        if (res.size >= n) break
      }
      take(c)
    }
    return res
  }

  private fun gauss(): Double {
    // Box–Muller transform producing a standard normal value. Clamping u keeps ln away from zero.
    val u = rnd.nextDouble().coerceAtLeast(1e-9); val v = rnd.nextDouble()
    return sqrt(-2 * ln(u)) * cos(2 * Math.PI * v)
  }

  private val rnd = Random(Sys.nowMs())

  val topics = listOf(
    "Music","Gaming","News","Science","Technology","Cooking","Travel","Sports","Comedy","Movies",
    "Podcasts","Documentaries","Fitness","Art","Nature","Cars","Anime","Education","DIY","Finance"
  )

  /**
   * Clears fetched pools only. Impression counts and recorded sources are kept.
   */
  fun clearCache() = pools.clear()
}
