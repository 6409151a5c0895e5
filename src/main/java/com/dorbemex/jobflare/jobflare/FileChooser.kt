package com.dorbemex.jobflare.jobflare

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Turns a picked document's Uri into a readable file path.
 */
object FileChooser {

    /**
     * file:// gives its path. content:// gives the provider's DATA column when that names a
     * readable file; otherwise the content is copied into cacheDir under its display name. Null
     * when neither works.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null

        val resolver = context.contentResolver
        var dataPath: String? = null
        var displayName: String? = null
        try {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataIndex >= 0) dataPath = cursor.getString(dataIndex)
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) displayName = cursor.getString(nameIndex)
                }
            }
        } catch (e: Exception) {
            println("FileChooser query error $e")
        }

        dataPath?.let { if (File(it).canRead()) return it }

        val name = (displayName ?: uri.lastPathSegment ?: "document").substringAfterLast('/')
        return try {
            val target = File(context.cacheDir, name)
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            target.absolutePath
        } catch (e: Exception) {
            println("FileChooser copy error $e")
            null
        }
    }
}
