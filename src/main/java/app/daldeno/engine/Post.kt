/*
 * Immutable value holding one post's text, author details and optional attachments such as images,
 * video, playlist or poll.
 */
package app.daldeno.engine

/**
 * Likes, replies and poll votes are kept as strings, not numbers.
 */
data class Post(
	val id: String,
	val author: String,
	val avatar: String,
	val published: String,
	val text: String,
	val links: List<TextLink> = emptyList(),
	val likes: String = "",
	val replies: String = "",
	val images: List<String> = emptyList(),
	val video: Video? = null,
	val playlist: Playlist? = null,
	val poll: List<String> = emptyList(),
	val pollVotes: String = "",
)
