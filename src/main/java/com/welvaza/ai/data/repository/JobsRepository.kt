/*
 * Connects the remote job API to the local job history table. createJob copies the picked document
 * into the cache, uploads it as a multipart file part and deletes the copy; createBlankJob sends
 * only text parts. history is read only from the DAO, and refreshHistory is what writes fetched
 * jobs into it. job, cancel and downloadInfo call the API directly each time.
 */
package com.welvaza.ai.data.repository

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.welvaza.ai.data.local.JobHistoryDao
import com.welvaza.ai.data.local.JobHistoryEntity
import com.welvaza.ai.data.local.SessionStore
import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.domain.model.AiModel
import com.welvaza.ai.domain.model.DownloadInfo
import com.welvaza.ai.domain.model.FileJob
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class JobsRepository(
    private val context: Context,
    private val api: WelvaZaApi,
    private val dao: JobHistoryDao,
    private val sessionStore: SessionStore
) {
    /**
     * Each stored row maps to a FileJob with an empty string as the fourth argument and two empty
     * lists, because those values are not kept in the table.
     */
    val history: Flow<List<FileJob>> = dao.observeAll().map { rows -> rows.map { FileJob(it.id, it.fileName, it.fileType, "", it.status, it.progress, it.stage, emptyList(), emptyList(), it.expiresAt, it.createdAt, it.modelId) } }

    /**
     * Capability flags become per-format labels. For images, image_edit takes precedence over
     * vision: both true gives "Edit", and vision alone gives "Analyze".
     */
    suspend fun models(): List<AiModel> = api.models().map { AiModel(it.id, it.display_name, it.provider_display_name, mapOf("DOCX" to if (it.capabilities.docx_edit) "Yes" else "No", "XLSX" to if (it.capabilities.xlsx_edit) "Yes" else "No", "PDF" to if (it.capabilities.pdf_read) "Partial" else "No", "Images" to if (it.capabilities.image_edit) "Edit" else if (it.capabilities.vision) "Analyze" else "No")) }

    suspend fun createJob(fileUri: Uri, commandText: String, modelId: Int, quickAction: String? = null): String {
        val input = DocumentFile.fromSingleUri(context, fileUri) ?: error("Unable to read file")
        // Only the text after the last '/' is kept, and a blank, "." or ".." name becomes
        // "upload.bin". For example, "a/b.docx" becomes "b.docx", so the path cannot leave
        // cacheDir.
        val displayName = input.name?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "upload.bin"
        val tempFile = File(context.cacheDir, displayName)
        // Copy the picked document into the cache so it can be sent as a file part
        context.contentResolver.openInputStream(fileUri)?.use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }
        // Falls back to a generic binary type when the document reports no MIME type.
        val mime = input.type ?: "application/octet-stream"
        val multipart = MultipartBody.Part.createFormData("file", tempFile.name, tempFile.asRequestBody(mime.toMediaTypeOrNull()))
        // Failures are rethrown as the result of toApiUserException, and the finally block deletes
        // the cached copy on both success and failure.
        val response = try {
            api.createJob(multipart, commandText.toRequestBody("text/plain".toMediaTypeOrNull()), modelId.toString().toRequestBody("text/plain".toMediaTypeOrNull()), quickAction?.toRequestBody("text/plain".toMediaTypeOrNull()))
        } catch (e: Throwable) { throw e.toApiUserException() } finally { tempFile.delete() }
        return response.job_id
    }

    suspend fun createBlankJob(targetFileType: String, targetFileName: String, commandText: String, modelId: Int, quickAction: String? = null): String {
        val response = try {
            // Sends null for the file part, then "true" and the target type and name as extra
            // plain-text parts.
            api.createJob(null, commandText.toRequestBody("text/plain".toMediaTypeOrNull()), modelId.toString().toRequestBody("text/plain".toMediaTypeOrNull()), quickAction?.toRequestBody("text/plain".toMediaTypeOrNull()), "true".toRequestBody("text/plain".toMediaTypeOrNull()), targetFileType.toRequestBody("text/plain".toMediaTypeOrNull()), targetFileName.toRequestBody("text/plain".toMediaTypeOrNull()))
        } catch (e: Throwable) { throw e.toApiUserException() }
        return response.job_id
    }

    suspend fun job(id: String): FileJob = api.job(id).toDomain()
    suspend fun cancel(id: String): FileJob = api.cancelJob(id).toDomain()
    suspend fun downloadInfo(id: String): DownloadInfo = api.jobDownloadInfo(id).let { DownloadInfo(it.page_url, it.direct_url, it.file_name) }

    /**
     * The fetched list, including each download_token, is written through upsertAll. The history
     * flow reads only the DAO, so it shows server changes only after this call runs.
     */
    suspend fun refreshHistory() {
        val jobs = api.jobs()
        dao.upsertAll(jobs.map { JobHistoryEntity(it.id, it.original_filename, it.file_type, it.status, it.stage, it.progress, it.selected_model_id, it.expires_at, it.created_at, it.download_token) })
    }
}
