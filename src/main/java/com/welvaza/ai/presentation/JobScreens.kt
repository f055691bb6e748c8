/*
 * Job screens. The editor for a picked file and the create-from-scratch screen share JobForm,
 * which lists models from EditorViewModel and takes a command and an optional quick action. On
 * submit, it passes the id it gets to the processing navigation. ProcessingScreen observes that
 * job through ProcessingViewModel and calls onCompleted once its status is "completed".
 * ResultScreen observes the same job while it asks JobsRepository for download links.
 */
package com.welvaza.ai.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.welvaza.ai.R
import com.welvaza.ai.core.apiBaseUrl
import com.welvaza.ai.data.repository.JobsRepository
import com.welvaza.ai.domain.model.DownloadInfo
import com.welvaza.ai.presentation.components.GradientHeader
import com.welvaza.ai.presentation.viewmodel.EditorViewModel
import com.welvaza.ai.presentation.viewmodel.ProcessingViewModel

/** Quick actions: the API's key of each, with the text that names it. */
private val quickActions = listOf(
    "fix_word" to R.string.quick_fix_word,
    "change_excel" to R.string.quick_change_excel,
    "sign_pdf" to R.string.quick_sign_pdf,
    "remove_background" to R.string.quick_remove_background,
)

/** The file types a new file can be created as. */
private val createFileTypes = listOf("docx", "xlsx", "pdf")

/** The site's premium page (the API's host, without its /api/ path) for this user. */
fun premiumPageUrl(userId: String?, email: String?): String =
    Uri.parse(apiBaseUrl().removeSuffix("/").removeSuffix("/api") + "/premium").buildUpon()
        .apply {
            // The base first loses its trailing '/' and then a trailing '/api', so a base ending
            // in '/api/' is cut to its root before '/premium' is added, while a base without
            // '/api' keeps its path. A null userId or email leaves that parameter out, and present
            // values are percent-encoded by the builder.
            userId?.let { appendQueryParameter("user_id", it) }
            email?.let { appendQueryParameter("email", it) }
        }
        .build()
        .toString()

private fun openUrl(context: Context, url: String) {
    // Hands the link to whichever app handles ACTION_VIEW for it, such as a browser.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
fun EditorScreen(
    viewModel: EditorViewModel,
    fileUri: Uri,
    onBack: () -> Unit,
    onNavigateToProcessing: (String) -> Unit,
    premiumPageUrl: String,
) {
    val context = LocalContext.current
    // The picked document's name and type, read once from its provider.
    val (name, type) = remember(fileUri) { DocumentFile.fromSingleUri(context, fileUri).let { it?.name to it?.type } }
    // The trailing empty lambda leaves JobForm's target slot empty, since the file is already
    // chosen.
    JobForm(
        viewModel = viewModel,
        title = stringResource(R.string.edit_file),
        subtitle = stringResource(R.string.selected_file) + ": " + (name ?: fileUri.lastPathSegment.orEmpty()),
        isImage = type?.startsWith("image/") == true,
        onBack = onBack,
        premiumPageUrl = premiumPageUrl,
        onSubmit = { command, quickAction -> viewModel.submit(fileUri, command, quickAction) { onNavigateToProcessing(it) } },
    ) {}
}

@Composable
fun CreateFromScratchScreen(
    viewModel: EditorViewModel,
    onBack: () -> Unit,
    onNavigateToProcessing: (String) -> Unit,
    premiumPageUrl: String,
) {
    // Kept as the MutableState object so the same state can be handed to the type chips; it starts
    // at the first type, docx, and rememberSaveable keeps it across recreation.
    val targetType = rememberSaveable { mutableStateOf(createFileTypes.first()) }
    var targetName by rememberSaveable { mutableStateOf("") }
    JobForm(
        viewModel = viewModel,
        title = stringResource(R.string.create_from_scratch_title),
        subtitle = stringResource(R.string.create_from_scratch_subtitle),
        isImage = false,
        onBack = onBack,
        premiumPageUrl = premiumPageUrl,
        onSubmit = { command, quickAction ->
            viewModel.submitBlank(targetType.value, targetName, command, quickAction) { onNavigateToProcessing(it) }
        },
    ) {
        // These three controls fill JobForm's target slot, just below the header.
        CreateFromScratchTypeChips(createFileTypes, targetType)
        Text(stringResource(R.string.target_file_type) + ": " + targetType.value)
        OutlinedTextField(targetName, { targetName = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.target_file_name)) })
    }
}

/** Model choice, command, quick action, submit, error and upgrade prompt of both job screens. */
@Composable
private fun JobForm(
    viewModel: EditorViewModel,
    title: String,
    subtitle: String,
    isImage: Boolean,
    onBack: () -> Unit,
    premiumPageUrl: String,
    onSubmit: (command: String, quickAction: String?) -> Unit,
    target: @Composable () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Command and quick action start empty and unset, and rememberSaveable keeps them across
    // recreation.
    var command by rememberSaveable { mutableStateOf("") }
    var quickAction by rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GradientHeader(title = title, subtitle = subtitle)
        target()
        Text(stringResource(R.string.available_models), style = MaterialTheme.typography.titleMedium)
        if (state.isLoading) CircularProgressIndicator()
        if (!state.isLoading && state.models.isEmpty()) Text(stringResource(R.string.no_models_available))
        // Tapping the row or its radio selects the model; selection is matched by id, so a
        // refreshed list with a new object for the same model stays selected.
        state.models.forEach { model ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectModel(model) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = model.id == state.selectedModel?.id, onClick = { viewModel.selectModel(model) })
                Column {
                    Text(model.displayName + " • " + model.providerDisplayName, style = MaterialTheme.typography.titleSmall)
                    // Capabilities print as "key: value" pairs joined by ", " in the map's
                    // iteration order.
                    Text(model.capabilities.entries.joinToString { "${it.key}: ${it.value}" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        TextButton(onClick = viewModel::refreshModels) { Text(stringResource(R.string.refresh_models)) }
        // The warning shows only for an image file when the chosen model's "Images" capability is
        // exactly "No"; a missing key or any other value shows nothing.
        if (isImage && state.selectedModel?.capabilities?.get("Images") == "No") {
            Text(stringResource(R.string.model_image_unsupported), color = MaterialTheme.colorScheme.error)
        }
        Text(stringResource(R.string.what_to_edit), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(command, { command = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.write_command)) }, minLines = 3)
        Text(stringResource(R.string.quick_actions), style = MaterialTheme.typography.titleMedium)
        // At most one quick action is chosen: tapping the selected chip clears it to null, and
        // tapping another replaces it.
        quickActions.forEach { (key, label) ->
            FilterChip(
                selected = quickAction == key,
                onClick = { quickAction = if (quickAction == key) null else key },
                label = { Text(stringResource(label)) },
            )
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // When the view model flags the limit, the limit text and a button that opens
        // premiumPageUrl outside the app appear.
        if (state.isUpgradeRequired) {
            Text(stringResource(R.string.free_limit_message))
            Button(onClick = { openUrl(context, premiumPageUrl) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.buy_premium)) }
        }
        // Disabled while a submit runs or before a model is chosen; an empty command is still
        // allowed.
        Button(
            onClick = { onSubmit(command, quickAction) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmitting && state.selectedModel != null,
        ) {
            Text(stringResource(if (state.isSubmitting) R.string.submitting else R.string.submit_job))
        }
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    }
}

@Composable
fun ProcessingScreen(viewModel: ProcessingViewModel, jobId: String, onCompleted: () -> Unit, onBack: () -> Unit) {
    // Keyed on jobId, so observation restarts only when the id changes, not on recomposition.
    LaunchedEffect(jobId) { viewModel.observe(jobId) }
    val state by viewModel.uiState.collectAsState()
    val job = state.job
    // The effect reruns each time the status changes and calls onCompleted only for the exact
    // string "completed"; any other status keeps this screen.
    LaunchedEffect(job?.status) { if (job?.status == "completed") onCompleted() }
    Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GradientHeader(title = stringResource(R.string.processing), subtitle = stringResource(R.string.processing_subtitle))
        if (state.loading) CircularProgressIndicator()
        job?.let {
            Text(stringResource(R.string.progress_title) + ": ${it.progress}%")
            // Progress is a percent turned into a 0–1 fraction: 45 becomes 0.45.
            LinearProgressIndicator(progress = { it.progress / 100f }, modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.stage_label) + ": " + it.stage)
            Text(it.status)
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(onClick = { viewModel.cancel(jobId) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.cancel_job)) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    }
}

@Composable
fun ResultScreen(viewModel: ProcessingViewModel, jobsRepository: JobsRepository, jobId: String, onBack: () -> Unit) {
    LaunchedEffect(jobId) { viewModel.observe(jobId) }
    val state by viewModel.uiState.collectAsState()
    // produceState starts at null and sets a Result once downloadInfo returns or throws, starting
    // again when jobId changes; runCatching turns a thrown error into a failed Result shown as an
    // error line.
    val download by produceState<Result<DownloadInfo>?>(null, jobId) { value = runCatching { jobsRepository.downloadInfo(jobId) } }
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GradientHeader(title = stringResource(R.string.done_title), subtitle = stringResource(R.string.done_subtitle))
        state.job?.let { job ->
            if (job.warnings.isNotEmpty()) {
                Text(stringResource(R.string.warnings_label), style = MaterialTheme.typography.titleMedium)
                job.warnings.forEach { Text("• $it") }
            }
            // A null expiresAt shows the none_value text.
            Text(stringResource(R.string.result_ttl) + ": " + (job.expiresAt ?: stringResource(R.string.none_value)))
        }
        Text(stringResource(R.string.temporary_file_message), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // While download is still null, neither branch runs and nothing shows; onSuccess returns
        // the same Result so onFailure can chain on it, and a failure with no message shows an
        // empty error line.
        download?.onSuccess { info ->
            Text(info.fileName, style = MaterialTheme.typography.titleMedium)
            Button(onClick = { openUrl(context, info.pageUrl) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.open_page)) }
            OutlinedButton(onClick = { openUrl(context, info.directUrl) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.download)) }
            AssistChip(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, info.pageUrl)
                    context.startActivity(Intent.createChooser(send, context.getString(R.string.share_result)))
                },
                label = { Text(stringResource(R.string.share)) },
            )
        }?.onFailure { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    }
}
