/*
 * Runs through the app's start under Robolectric: onboarding, registration and sign-in, guest
 * mode, a restored session whose access token has expired, logout, the dark-mode switch and the
 * premium tab. Tests set up state through the app container's repositories or SessionStore and
 * launch the activity. They then wait for texts on screen or click them.
 */
package com.welvaza.ai

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.welvaza.ai.data.local.SessionStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    /**
     * Replaces the text of the editable field labelled with the given string resource.
     */
    private fun fill(label: Int, value: String) {
        compose.onNode(hasSetTextAction() and hasText(text(label))).performTextReplacement(value)
    }

    @Test
    fun onboardingLeadsToSignInAndIsNotShownAgain() {
        val first = launch()
        await(text(R.string.onboarding_title))
        click("Начать")
        await(text(R.string.auth_welcome_title))
        // Closing the activity and launching again checks that the finished onboarding was stored,
        // not just held in memory.
        first.close()
        launch()
        await(text(R.string.auth_welcome_title))
        compose.onNodeWithText(text(R.string.onboarding_title)).assertDoesNotExist()
    }

    @Test
    fun aNewAccountLandsOnHomeWithTodaysUsage() {
        // Onboarding is marked done first, so launch opens sign-in directly.
        runBlocking { app.container.authRepository.completeOnboarding() }
        launch()
        clickId(R.string.auth_create_new)
        await(text(R.string.auth_create_account_title))
        fill(R.string.email, StandIn.newEmail())
        fill(R.string.password, "secret123")
        clickId(R.string.register)
        await(text(R.string.usage_today))
        // A new account has used no files today and has a daily file limit of 3.
        await(text(R.string.usage_files) + ": 0 / 3")
    }

    @Test
    fun aWrongPasswordShowsTheApisMessageAndTheRightOneSignsIn() {
        val email = signIn()
        // Logging out before launch makes the app open sign-in.
        runBlocking { app.container.authRepository.logout() }
        launch()
        await(text(R.string.auth_welcome_title))
        fill(R.string.email, email)
        fill(R.string.password, "wrong-password")
        clickId(R.string.login)
        // The API's own error text, shown as the sign-in error.
        await("Invalid email or password")
        fill(R.string.password, "secret123")
        clickId(R.string.login)
        await(text(R.string.usage_today))
    }

    @Test
    fun guestOpensMainWithoutAnAccount() {
        launch()
        click("Начать")
        clickId(R.string.continue_guest)
        await(text(R.string.choose_file))
        compose.onNodeWithText(text(R.string.tab_home)).assertExists()
        clickId(R.string.tab_profile)
        clickId(R.string.logout)
        await(text(R.string.auth_welcome_title))
    }

    @Test
    fun aSavedSessionIsRestoredAndItsExpiredAccessTokenRefreshed() {
        // Access tokens last 3 seconds here, and the 3.2 second sleep lets the saved one expire
        // before launch.
        ownServer(accessTokenTtlSeconds = 3)
        val email = signIn()
        val store = SessionStore(app)
        val refreshToken = store.refreshTokenSnapshot()
        Thread.sleep(3_200)
        launch()
        clickId(R.string.tab_profile)
        await(email)
        // The stored refresh token must have changed, which shows that the restore went through a
        // refresh.
        assertNotEquals(refreshToken, store.refreshTokenSnapshot())
        // Calls that meet the expired token together all go through.
        Thread.sleep(3_200)
        // Four limits calls start at once on the expired token; awaitAll throws if any one of them
        // fails.
        runBlocking { List(4) { async { app.container.profileRepository.limits() } }.awaitAll() }
    }

    @Test
    fun loggingOutRevokesTheRefreshTokenAndKeepsTheOnboardingAndDarkModeChoices() {
        signIn()
        runBlocking { app.container.authRepository.setDarkMode(false) }
        val store = SessionStore(app)
        val refreshToken = store.refreshTokenSnapshot()
        launch()
        clickId(R.string.tab_profile)
        clickId(R.string.logout)
        await(text(R.string.auth_welcome_title))
        val session = runBlocking { store.session.first() }
        // The tokens are cleared, while the onboarding and dark-mode choices survive logout.
        assertNull(session.accessToken)
        assertNull(session.refreshToken)
        assertTrue(session.onboardingCompleted)
        assertFalse(session.darkModeEnabled)
        // The refresh token saved before logout must now be refused with 401.
        assertEquals(401, post("auth/refresh", """{"refresh_token":"$refreshToken"}"""))
    }

    @Test
    fun theDarkModeSwitchIsKeptAcrossARestart() {
        signIn()
        val first = launch()
        clickId(R.string.tab_profile)
        // The switch starts on here, and one click should turn it off.
        node(isToggleable()).assertIsOn().performClick()
        // Waits up to 5 s for the switch to show off before the activity is closed.
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
        first.close()
        launch()
        clickId(R.string.tab_profile)
        node(isToggleable()).assertIsOff()
    }

    @Test
    fun premiumShowsPlansAndLimitsAndCheckoutLeavesThePlanUnpaid() {
        signIn()
        launch()
        clickId(R.string.tab_premium)
        await("\$79 / year")
        await(text(R.string.usage_files) + ": 0 / 3")
        clickId(R.string.buy_premium)
        val checkout = startedIntent()
        // The checkout opens the server's address without its api/ suffix, followed by
        // checkout/monthly.
        assertEquals(server.baseUrl.removeSuffix("api/") + "checkout/monthly", checkout.data.toString())
        // Starting checkout alone leaves the account on the free plan.
        assertEquals("free", runBlocking { app.container.authRepository.currentUser() }.plan)
    }
}
