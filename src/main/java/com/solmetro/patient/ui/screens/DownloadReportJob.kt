/*
 * Fetches a download link for a report, saves the file in the app cache's reports folder and opens
 * it in a viewer app. If no viewer app exists, a localized message is shown; any other exception,
 * including the one from a null id, shows its own message.
 */
package com.solmetro.patient.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import java.io.File

internal suspend fun downloadReportJob(
  api: SehatApi,
  uid: String,
  id: String?,
  fmt: String,
  context: Context,
  msgState: MutableState<String?>,
) {
  try {
    val linkJson = api.reportDownloadLink(uid, id!!)
    val url = linkJson.getString("url")
    // Without a filename from the server, the default name follows the requested format: PDF in
    // any letter case gives a .pdf name, and anything else gives .xlsx.
    val filename = linkJson.optString("filename", if (fmt.equals("PDF", true)) "sehat-report.pdf" else "sehat-report.xlsx")
    val dir = File(context.cacheDir, "reports")
    val file = File(dir, id.take(8) + "_" + filename)
    // Rejects a filename whose resolved path falls outside the reports folder, such as one
    // containing "../".
    if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
      throw IllegalArgumentException("Invalid report file name")
    }
    api.downloadReportFile(uid, url, file)
    // Share the downloaded file with a viewer app through the FileProvider
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // The MIME type comes from the final filename, not from fmt.
    val mime =
      if (filename.endsWith(".pdf", true)) "application/pdf"
      else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, mime)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
  } catch (e: ActivityNotFoundException) {
    msgState.value = context.getString(R.string.report_open_failed)
  } catch (e: Exception) {
    msgState.value = e.message
  }
}
