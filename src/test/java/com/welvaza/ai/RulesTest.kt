package com.welvaza.ai

import com.welvaza.ai.core.API_BASE_URL_PROPERTY
import com.welvaza.ai.data.local.SessionStore
import com.welvaza.ai.data.repository.ApiUserException
import com.welvaza.ai.data.repository.toApiUserException
import com.welvaza.ai.presentation.AdminModelForm
import com.welvaza.ai.stub.ApiStandIn
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val offline = IOException("offline")
        assertSame(offline, offline.toApiUserException())
    }

    @Test
    fun theModelFormFallsBackOnTextThatIsNoNumber() {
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
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndWithoutTokensTheRefusalStands() {
        val own = ApiStandIn(accessTokenTtlSeconds = 1).start()
        System.setProperty(API_BASE_URL_PROPERTY, own.baseUrl)
        val auth = app.container.authRepository
        val store = SessionStore(app)
        runBlocking { auth.register(StandIn.newEmail(), "secret123") }
        val refreshToken = store.refreshTokenSnapshot()
        Thread.sleep(1_500)
        assertEquals(3, runBlocking { app.container.profileRepository.limits() }.dailyFileLimit)
        assertNotEquals(refreshToken, store.refreshTokenSnapshot())
        runBlocking { auth.logout() }
        assertThrows(HttpException::class.java) { runBlocking { app.container.profileRepository.limits() } }
        own.stop()
    }
}
