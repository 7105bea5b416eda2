package app.daldeno.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import app.daldeno.engine.Net
import java.io.File
import java.io.FileNotFoundException
import okhttp3.Request

/**
 * Serves video thumbnails as local content URIs.
 *
 * The first request for an id downloads the mqdefault thumbnail into the
 * cache; every later one is read from disk.
 */
class ArtProvider : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri) = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only an 11-character id of letters, digits, '_' or '-' passes, so it holds no '/' or '.'
        // and always names a file directly inside the art directory; anything else is reported as
        // not found.
        val id = uri.lastPathSegment?.removeSuffix(".jpg")
            ?.takeIf { ID.matches(it) } ?: throw FileNotFoundException(uri.toString())
        val dir = File(context!!.cacheDir, "art").apply { mkdirs() }
        val file = File(dir, "$id.jpg")
        // length() is 0 both for a missing file and for an empty one, so either case downloads
        // again.
        if (file.length() == 0L) {
            // A part file per attempt: two requests for the same id must
            // not truncate each other's download.
            val part = File(dir, "$id.${Thread.currentThread().id}.part")
            try {
                Net.client.newCall(
                    Request.Builder().url("https://i.ytimg.com/vi/$id/mqdefault.jpg").build(),
                ).execute().use { r ->
                    if (!r.isSuccessful) throw FileNotFoundException("HTTP ${r.code}")
                    part.outputStream().use { r.body!!.byteStream().copyTo(it) }
                }
                // The .jpg name appears only after the body is fully copied, so the check above
                // never sees a half-written thumbnail.
                part.renameTo(file)
            } catch (e: Exception) {
                part.delete()
                // Every failure, a non-2xx reply included, leaves as FileNotFoundException, the
                // one exception openFile declares.
                throw FileNotFoundException(e.message)
            }
            // Cap the cache: keep the 400 most recently modified thumbnails.
            dir.listFiles()?.filter { it.name.endsWith(".jpg") }
                ?.sortedByDescending { it.lastModified() }?.drop(400)?.forEach(File::delete)
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{11}")
        fun uri(ctx: Context, id: String): Uri =
            Uri.parse("content://${ctx.packageName}.art/$id.jpg")
    }
}
