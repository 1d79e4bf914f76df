/*
 * Asks the API for a report's download link, saves the file into a reports folder in the app
 * cache, then opens it in an external viewer through a FileProvider URI; any exception's message
 * is put into msg.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.solmetro.patient.data.SehatApi

import java.io.File

private suspend fun downloadReportFile(
    api: SehatApi,
    uid: String,
    id: String,
    fmt: String,
    context: Context,
    msg: MutableState<String?>,
) {
    try {
        val link = api.reportDownloadLink(uid, id)
        val url = link.getString("url")
        val filename = link.optString("filename", if (fmt.equals("PDF", true)) "sehat-report.pdf" else "sehat-report.xlsx")
        val dir = File(context.cacheDir, "reports")
        val out = File(dir, "${id.take(8)}_$filename")
        // Comparing canonical paths rejects names like "../x" that resolve outside reports; the
        // trailing separator stops a sibling folder such as "reportsX" from passing.
        if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Invalid report filename")
        }
        api.downloadReportFile(uid, url, out)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        // The MIME type follows the saved filename's extension, not fmt.
        val mime = if (filename.endsWith(".pdf", ignoreCase = true)) "application/pdf"
        else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    } catch (e: Exception) {
        msg.value = e.message
    }
}
