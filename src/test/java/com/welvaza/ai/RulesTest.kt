package com.welvaza.ai

import android.net.Uri
import android.os.Looper
import com.welvaza.ai.data.repository.ApiUserException
import com.welvaza.ai.data.repository.toApiUserException
import com.welvaza.ai.data.repository.toCapabilitiesDto
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.presentation.AdminModelForm
import com.welvaza.ai.presentation.viewmodel.AdminViewModel
import com.welvaza.ai.presentation.viewmodel.ProcessingViewModel
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun apiErrorsCarryTheirDetailOrStayAsTheyAre() {
        val limit = http(429, """{"detail":{"code":"LIMIT_EXCEEDED","message":"Used up","premium_available":true}}""").toApiUserException() as ApiUserException
        assertEquals("LIMIT_EXCEEDED", limit.code)
        assertEquals("Used up", limit.message)
        assertTrue(limit.premiumAvailable)
        assertEquals("Wrong password", (http(401, """{"detail":"Wrong password"}""").toApiUserException() as ApiUserException).message)
        assertEquals("Down for now", (http(503, """{"message":"Down for now"}""").toApiUserException() as ApiUserException).message)
        val notJson = http(502, "<html>Bad gateway</html>")
        assertSame(notJson, notJson.toApiUserException())
        val empty = http(500, "")
        assertSame(empty, empty.toApiUserException())
        val offline = IOException("offline")
        assertSame(offline, offline.toApiUserException())
    }

    @Test
    fun theModelFormAndItsCapabilitiesFallBackOnValuesOfTheWrongKind() {
        val model = AdminModelForm(
            "x", "m", "M", true, "pro, ,team", "abc", "", true, false, true, false, true, "partial", false, "4096", "n",
        ).toDomain(5)
        assertEquals(5, model.id)
        assertEquals(0, model.providerId)
        assertTrue(model.isEnabled)
        assertEquals(listOf("pro", "team"), model.allowedPlans)
        assertEquals(1.0, model.costMultiplier, 0.0)
        assertEquals(100, model.priority)
        assertEquals(4096, model.capabilities["max_input_tokens"])
        assertEquals(0, model.capabilities["max_output_tokens"])

        val capabilities = mapOf("text" to "yes", "docx_edit" to true, "pdf_edit" to "partial", "max_input_tokens" to 4096L).toCapabilitiesDto()
        assertFalse(capabilities.text)
        assertTrue(capabilities.docx_edit)
        assertFalse(capabilities.vision)
        assertEquals("partial", capabilities.pdf_edit)
        assertEquals(4096, capabilities.max_input_tokens)
        assertEquals(0, capabilities.max_output_tokens)
    }

    @Test
    fun aRejectedRefreshedCallIsNotRefreshedAgainNorOneWithoutARefreshToken() {
        // Every access token this API gives has already expired.
        ownServer(accessTokenTtlSeconds = 0)
        val auth = app.container.authRepository
        runBlocking { auth.register(StandIn.newEmail(), "secret123") }
        assertEquals(401, assertThrows(HttpException::class.java) { runBlocking { app.container.profileRepository.limits() } }.code())
        runBlocking { auth.logout() }
        assertEquals(401, assertThrows(HttpException::class.java) { runBlocking { app.container.profileRepository.limits() } }.code())
    }

    @Test
    fun anUploadKeepsOnlyTheLastPartOfItsNameAndABadNameBecomesUploadBin() {
        signIn()
        Robolectric.setupContentProvider(TestDocuments::class.java, "com.welvaza.ai.test")
        fun upload(name: String) = runCatching {
            val uri = Uri.parse("content://com.welvaza.ai.test/" + Uri.encode(name))
            shadowOf(app.contentResolver).registerInputStream(uri, "Some text".byteInputStream())
            runBlocking { app.container.jobsRepository.createJob(uri, "Fix the typos", 1) }
        }
        val id = upload("drafts/2026/report.docx").getOrThrow()
        assertEquals("report.docx", runBlocking { app.container.jobsRepository.job(id) }.fileName)
        assertEquals("Files of type '.bin' are not supported.", upload("..").exceptionOrNull()?.message)
    }

    @Test
    fun modelsLabelWhatTheyCanDoWithImages() {
        signIn(admin = true)
        val models = runBlocking { app.container.jobsRepository.models() }.associate { it.displayName to it.capabilities }
        assertEquals(mapOf("DOCX" to "Yes", "XLSX" to "Yes", "PDF" to "Partial", "Images" to "No"), models["GPT-4o mini"])
        assertEquals("Edit", models["GPT-4o"]!!["Images"])
        assertEquals("Analyze", models["Claude 3.5 Haiku"]!!["Images"])
    }

    @Test
    fun adminPlansAndProvidersFollowTheirRulesAndThePanelAddsOnlyNewProviders() {
        signIn(admin = true)
        val admin = app.container.adminRepository
        val panel = AdminViewModel(app.container)
        awaitApi { !panel.uiState.value.loading }
        // A user who registers after the panel has loaded.
        val email = StandIn.newEmail()
        post("auth/register", """{"email":"$email","password":"secret123"}""")
        val user = runBlocking { admin.users().first { it.email == email } }

        panel.setUserPlan(user, "premium")
        awaitApi { !panel.uiState.value.actionRunning }
        assertTrue(panel.uiState.value.users.none { it.email == email })
        val premium = runBlocking { admin.users().first { it.email == email } }
        assertEquals(listOf("premium", "active", "manual"), listOf(premium.plan, premium.subscriptionStatus, premium.subscriptionProvider))
        val free = runBlocking { admin.setUserPlan(user.id, "free") }
        assertEquals(listOf("free", "none"), listOf(free.plan, free.subscriptionStatus))

        val providers = panel.uiState.value.providers.size
        panel.saveProvider(AdminProvider(0, "mistral", "Mistral", null, true, false), " ")
        awaitApi { !panel.uiState.value.actionRunning }
        val created = panel.uiState.value.providers.last()
        assertEquals(providers + 1, panel.uiState.value.providers.size)
        assertEquals("mistral", created.name)
        // The blank key went out as none at all.
        assertFalse(created.hasApiKey)
        panel.saveProvider(created.copy(displayName = "Mistral AI"), "sk-mistral")
        awaitApi { !panel.uiState.value.actionRunning }
        assertEquals(providers + 1, panel.uiState.value.providers.size)
        assertEquals(created.copy(displayName = "Mistral AI", hasApiKey = true), panel.uiState.value.providers.last())
        assertNull(panel.uiState.value.error)
    }

    @Test
    fun processingStopsPollingAtATerminalStatusOrAFailedRequest() {
        signIn(admin = true)
        val jobs = app.container.jobsRepository
        val id = runBlocking { jobs.createBlankJob("docx", "memo", "A memo", 1) }
        val processing = ProcessingViewModel(app.container)
        processing.observe(id)
        awaitApi { processing.uiState.value.job?.status == "completed" }
        // Back in the queue, the job would move on with the next poll.
        runBlocking { app.container.adminRepository.retryJob(id) }
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertEquals("completed", processing.uiState.value.job?.status)
        assertEquals("queued", runBlocking { app.container.adminRepository.jobs() }.first { it.id == id }.stage)

        val missing = ProcessingViewModel(app.container)
        missing.observe("no-such-job")
        awaitApi { missing.uiState.value.error != null }
        assertNull(missing.uiState.value.job)
    }
}
