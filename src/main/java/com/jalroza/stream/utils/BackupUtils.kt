package com.jalroza.stream.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import com.jalroza.stream.R
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.utils.DataStore.getSharedPrefs
import com.jalroza.stream4.AppSettings
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Backups of the app's keys: one JSON file each, in the chosen backup folder or the app's own. */
object BackupUtils {
    private const val LAST_BACKUP = "backup/last_time"

    /** Every key with its stored (JSON) value. */
    fun backupText(context: Context): String {
        val keys = JSONObject()
        context.getSharedPrefs().all.forEach { (k, v) -> if (k != LAST_BACKUP && v is String) keys.put(k, v) }
        return JSONObject().put("version", 1).put("keys", keys).toString()
    }

    /** Writes the keys back, replacing those stored; returns how many. */
    fun restore(context: Context, text: String): Int {
        val keys = JSONObject(text).getJSONObject("keys")
        val edit = context.getSharedPrefs().edit()
        keys.keys().forEach { edit.putString(it, keys.getString(it)) }
        edit.apply()
        return keys.length()
    }

    /** Backs up now; tells the user where, or that it failed. */
    fun backup(activity: Activity?) {
        val context = activity ?: return
        val name = "jalroza_backup_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date()) + ".json"
        val where = try {
            write(context, name, backupText(context))
        } catch (e: Exception) {
            logError(e)
            null
        }
        if (where != null) context.getSharedPrefs().edit().putString(LAST_BACKUP, System.currentTimeMillis().toString()).apply()
        Toast.makeText(context, if (where != null) "Backed up to $where" else "Backup failed", Toast.LENGTH_SHORT).show()
    }

    /** Backs up when the automatic frequency (hours, 0 = off) has passed since the last backup. */
    fun backupIfDue(activity: Activity) {
        val hours = AppSettings(activity).backup.frequency.get()
        val last = activity.getSharedPrefs().getString(LAST_BACKUP, null)?.toLongOrNull() ?: 0L
        if (hours > 0 && System.currentTimeMillis() - last >= hours * 3_600_000L) backup(activity)
    }

    /** Offers the backups found, newest first, and restores the one picked. */
    fun restorePrompt(activity: Activity) {
        val files = backups(activity)
        if (files.isEmpty()) {
            Toast.makeText(activity, "No backups found", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Restore from a backup")
            .setItems(files.map { it.first }.toTypedArray()) { _, which ->
                try {
                    val count = restore(activity, files[which].second())
                    Toast.makeText(activity, "Restored $count settings", Toast.LENGTH_SHORT).show()
                    activity.recreate()
                } catch (e: Exception) {
                    logError(e)
                    Toast.makeText(activity, "Restore failed", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun localDir(context: Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "backups")

    private fun tree(context: Context): DocumentFile? = AppSettings(context).backup.path.get()
        ?.let { runCatching { DocumentFile.fromTreeUri(context, Uri.parse(it)) }.getOrNull() }?.takeIf { it.canWrite() }

    /** Writes [text] as [name]: into the chosen folder when it can be written, else the app's own. */
    private fun write(context: Context, name: String, text: String): String {
        tree(context)?.createFile("application/json", name)?.let { doc ->
            context.contentResolver.openOutputStream(doc.uri)?.use { it.write(text.toByteArray()) }
            return doc.uri.toString()
        }
        val file = File(localDir(context).apply { mkdirs() }, name)
        file.writeText(text)
        return file.path
    }

    private fun backups(context: Context): List<Pair<String, () -> String>> {
        val docs = tree(context)?.listFiles()?.filter { it.name?.endsWith(".json") == true }?.map { doc ->
            doc.name!! to { context.contentResolver.openInputStream(doc.uri)!!.use { it.readBytes().decodeToString() } }
        } ?: emptyList()
        val local = localDir(context).listFiles { f -> f.name.endsWith(".json") }?.map { f -> f.name to { f.readText() } } ?: emptyList()
        return (docs + local).sortedByDescending { it.first }
    }
}
