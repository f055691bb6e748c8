package com.welvaza.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.welvaza.ai.core.apiBaseUrl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobFlowTest : AppTest() {
    @Before
    fun registerDocuments() {
        Robolectric.setupContentProvider(TestDocuments::class.java, "com.welvaza.ai.test")
    }

    /** Home's picker answered as the system picker would, with a document of [name]. */
    private fun pickFile(name: String) {
        val uri = Uri.parse("content://com.welvaza.ai.test/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, "Quarterly report for $name".byteInputStream())
        val scenario = launch()
        clickId(R.string.choose_file)
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        await(text(R.string.selected_file) + ": " + name)
    }

    @Test
    fun pickedFileIsEditedFollowedToTheEndAndHandedOut() {
        signIn()
        pickFile("report.docx")
        click("Claude 3.5 Haiku • Anthropic")
        clickId(R.string.quick_fix_word)
        compose.onNode(hasSetTextAction()).performTextInput("Fix the typos")
        clickId(R.string.submit_job)
        await(text(R.string.processing_subtitle))
        await(text(R.string.done_title))
        clickId(R.string.download)
        val direct = startedIntent().data.toString()
        assertTrue(direct.startsWith(apiBaseUrl().removeSuffix("api/")))
        val body = OkHttpClient().newCall(Request.Builder().url(direct).build()).execute().body!!.string()
        assertTrue(body.startsWith("Quarterly report for report.docx"))
        clickId(R.string.open_page)
        val page = startedIntent().data.toString()
        clickId(R.string.share)
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(page, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anImageIsFlaggedWhileTheChosenModelCannotWorkOnImages() {
        signIn()
        pickFile("photo.png")
        await(text(R.string.model_image_unsupported))
        click("Claude 3.5 Haiku • Anthropic")
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.model_image_unsupported)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aRunningJobIsCancelled() {
        signIn()
        pickFile("sheet.xlsx")
        clickId(R.string.submit_job)
        clickId(R.string.cancel_job)
        await("cancelled")
    }

    @Test
    fun aNewFileMadeFromScratchReachesItsResult() {
        signIn()
        launch()
        clickId(R.string.create_file_now)
        click("xlsx")
        await(text(R.string.target_file_type) + ": xlsx")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("budget")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("A budget table for 2027")
        clickId(R.string.submit_job)
        await(text(R.string.done_title))
        await("budget", substring = true)
    }

    @Test
    fun pastTheDailyLimitTheUpgradePromptLinksThePremiumPage() {
        val email = signIn()
        runBlocking { repeat(3) { app.container.jobsRepository.createBlankJob("docx", "note$it", "Write a note", 1) } }
        pickFile("letter.docx")
        clickId(R.string.submit_job)
        await(text(R.string.free_limit_message))
        clickId(R.string.buy_premium)
        val url = Uri.parse(startedIntent().data.toString())
        assertEquals("/premium", url.path)
        assertEquals(email, url.getQueryParameter("email"))
        assertTrue(url.getQueryParameter("user_id")!!.isNotBlank())
    }

    @Test
    fun historyKeepsTheJobsOnceAndOpensTheirResult() {
        signIn()
        val jobs = app.container.jobsRepository
        val id = runBlocking { jobs.createBlankJob("pdf", "minutes", "Minutes of the meeting", 1) }
        launch()
        clickId(R.string.tab_history)
        await("pdf • queued", substring = true)
        runBlocking { while (jobs.job(id).status != "completed") Unit }
        click("Обновить")
        await("pdf • completed", substring = true)
        // A refresh replaces the row of the same job instead of adding one.
        assertEquals(listOf(id), runBlocking { jobs.history.first() }.map { it.id })
        click("minutes.pdf")
        await(text(R.string.done_title))
        await("minutes.pdf")
        clickId(R.string.open_page)
        assertTrue(startedIntent().data.toString().endsWith("/page"))
    }
}
