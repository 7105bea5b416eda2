/*
 * Builds one named shelf. It looks up the topic's channel id in TOPICS, fetches that channel,
 * keeps only the Video items and pairs them with the topic name.
 */
package app.daldeno.ui

import app.daldeno.engine.Video
import app.daldeno.engine.YouTube

import kotlinx.coroutines.CoroutineScope

class TvHomeLoadTopicLambda(private val topic: String) : suspend (CoroutineScope) -> Pair<String, List<Video>> {
    override suspend operator fun invoke(scope: CoroutineScope): Pair<String, List<Video>> {
        // Any failure while loading the topic's channel yields an empty shelf
        val result: kotlin.Result<List<Video>> = kotlin.runCatching(
          block = {
              YouTube.channel(TOPICS[topic]!!, null).items.items.filterIsInstance<Video>()
          })
        // A topic missing from TOPICS makes the `!!` throw inside the runCatching block, so it
        // also ends up as an empty list.
        val videos: List<Video> = result.getOrElse(onFailure = { emptyList() })
        return topic to videos
    }
}
