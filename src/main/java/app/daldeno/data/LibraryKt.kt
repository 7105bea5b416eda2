/*
 * Maps an engine Video onto a Meta by copying its fields, with at set to zero unless given.
 */
@file:JvmName("LibraryKt")

package app.daldeno.data

import app.daldeno.engine.Video

fun Video.meta(at: Long = 0L) = Meta(
    id = id, title = title, author = author, authorId = channelId,
    len = lengthSec, published = publishedAt, views = views,
    live = live, at = at,
)
