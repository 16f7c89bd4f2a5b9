// Stand-in for the SafeFile library (com.lagradost.safefile, not served by any registry here): resolves a
// picked file or folder URI to a file-system path, the only members the app calls.
package com.lagradost.safefile

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

class SafeFile private constructor(private val path: String?) {
    fun filePath(): String? = path

    companion object {
        fun fromUri(context: Context, uri: Uri): SafeFile? = when (uri.scheme) {
            "file" -> SafeFile(uri.path)
            "content" -> SafeFile(documentPath(uri))
            else -> null
        }

        private fun documentPath(uri: Uri): String? {
            if (uri.authority != "com.android.externalstorage.documents") return null
            val id = try {
                if (DocumentsContract.isTreeUri(uri)) DocumentsContract.getTreeDocumentId(uri) else DocumentsContract.getDocumentId(uri)
            } catch (_: IllegalArgumentException) { return null }
            val volume = id.substringBefore(':')
            val rest = id.substringAfter(':', "")
            val root = if (volume.equals("primary", true)) Environment.getExternalStorageDirectory().path else "/storage/$volume"
            return if (rest.isEmpty()) root else File(root, rest).path
        }
    }
}
