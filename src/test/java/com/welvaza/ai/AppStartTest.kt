package com.welvaza.ai

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    private fun fill(label: Int, value: String) {
        compose.onNode(hasSetTextAction() and hasText(text(label))).performTextInput(value)
    }

    @Test
    fun newUserPassesOnboardingRegistersWalksTheTabsAndSignsInAgain() {
        val email = StandIn.newEmail()
        val first = launch()
        await(text(R.string.onboarding_title))
        click("Начать")
        clickId(R.string.auth_create_new)
        await(text(R.string.auth_create_account_title))
        fill(R.string.email, email)
        fill(R.string.password, "secret123")
        clickId(R.string.register)
        await(text(R.string.usage_today))
        await(text(R.string.usage_files) + ": 0 / 3")

        clickId(R.string.tab_history)
        await(text(R.string.history_subtitle))
        clickId(R.string.tab_premium)
        await(text(R.string.premium_screen_subtitle))
        clickId(R.string.tab_profile)
        await(email)
        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }

        // The dark-mode choice and the session outlive the activity.
        first.close()
        launch()
        clickId(R.string.tab_profile)
        await(email)
        compose.onNode(isToggleable()).assertIsOff()

        clickId(R.string.logout)
        await(text(R.string.auth_welcome_title))
        fill(R.string.email, email)
        fill(R.string.password, "secret123")
        clickId(R.string.login)
        await(text(R.string.usage_today))
    }

    @Test
    fun wrongPasswordShowsTheApisMessage() {
        val email = signIn()
        runBlockingLogout()
        launch()
        await(text(R.string.auth_welcome_title))
        fill(R.string.email, email)
        fill(R.string.password, "wrong-password")
        clickId(R.string.login)
        await("Invalid email or password")
    }

    @Test
    fun guestOpensMainWithoutAnAccount() {
        launch()
        click("Начать")
        clickId(R.string.continue_guest)
        await(text(R.string.choose_file))
        compose.onNodeWithText(text(R.string.tab_home)).assertExists()
    }

    private fun runBlockingLogout() = runBlocking { app.container.authRepository.logout() }

    @Test
    fun premiumCheckoutOpensTheCheckoutPageAndLeavesThePlanUnpaid() {
        signIn()
        launch()
        clickId(R.string.tab_premium)
        await("\$79 / year")
        clickId(R.string.buy_premium)
        val checkout = startedIntent()
        assertEquals(server.baseUrl.removeSuffix("api/") + "checkout/monthly", checkout.data.toString())
        assertEquals("free", runBlocking { app.container.authRepository.currentUser() }.plan)
    }
}
