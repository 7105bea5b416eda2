package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode stored data lacking newer fields;
 * absent maps and lists come back empty.
 */
@Serializable
data class Taste(
    val ch: Map<String, Double> = emptyMap(), // channelId -> weight
    val kw: Map<String, Double> = emptyMap(), // content token -> weight
    val seen: Map<String, Long> = emptyMap(), // videoId -> last heard (ms)
    val names: Map<String, String> = emptyMap(),
    val decayed: Long = 0,
    // Related graph: videoId -> related videos heard right after it.
    val related: Map<String, List<Meta>> = emptyMap(),
    // Hidden videos and channels, filtered out when rendering.
    val hiddenVideos: List<String> = emptyList(),
    val hiddenChannels: List<String> = emptyList(),
    // Time bucket -> (tag -> weight); same shape as `kw`, kept per bucket.
    val kwTime: Map<String, Map<String, Double>> = emptyMap()
)
