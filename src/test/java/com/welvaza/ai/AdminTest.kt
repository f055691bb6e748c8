/*
 * Drives the admin tools through the Compose UI under Robolectric and checks each change against
 * the admin repository. Each test signs in as an admin, opens a section from the profile tab and
 * acts through its cards and form fields. It then passes awaitApi a check that reads the
 * repository. The tests cover users, providers and models, plans, settings, jobs and the overview,
 * and also the role check on the admin route.
 */
package com.welvaza.ai

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest : AppTest() {
    /**
     * A getter, so the repository is read from the app's container at each use.
     */
    private val admin get() = app.container.adminRepository

    /**
     * Taps the profile tab, then the admin tools, then the named section, and returns the value of
     * launch, which the role test uses as an activity scenario.
     */
    private fun openPanel(section: String) = launch().also {
        clickId(R.string.tab_profile)
        clickId(R.string.open_admin_tools)
        click(section)
    }

    /** The button [label] inside the card that shows [owner]. */
    private fun clickIn(owner: String, label: String) =
        node(hasText(label) and hasAnyAncestor(hasText(owner, substring = true))).performClick()

    /**
     * Replaces the whole text of the editable field carrying label and returns the node, so more
     * input can be typed after it.
     */
    private fun field(label: String, value: String) =
        node(hasSetTextAction() and hasText(label)).also { it.performTextReplacement(value) }

    @Test
    fun adminBlocksSetsThePlanOfAndEditsAUser() {
        // The plain user is created first and its email kept; the admin then takes over the
        // session.
        val email = signIn()
        signIn(admin = true)
        // A local suspend function, so each check reads the user afresh.
        suspend fun user() = admin.users().first { it.email == email }
        openPanel("Пользователи")
        clickIn(email, text(R.string.admin_block))
        awaitApi { user().isBlocked }
        clickIn(email, text(R.string.admin_unblock))
        awaitApi { !user().isBlocked }
        clickIn(email, text(R.string.admin_set_premium))
        awaitApi { user().plan == "premium" && user().subscriptionStatus == "active" }
        // A new users list resets the selection, so the user is picked once the list shows the plan.
        node(hasText(email) and hasText("Тариф: premium", substring = true))
        click(email)
        field("Лимит файлов в день", "7")
        click("Сохранить изменения")
        // The plan is checked again, so saving the limit must leave the premium plan as it was
        // set.
        awaitApi { user().dailyFileLimitOverride == 7 && user().plan == "premium" }
    }

    @Test
    fun adminTogglesAndKeysAProviderAndEditsAModel() {
        signIn(admin = true)
        suspend fun provider(name: String) = admin.providers().first { it.name == name }
        openPanel("Провайдеры")
        // The card is found by its shown name; the repository is then read by the provider's own
        // name.
        clickIn("Anthropic", text(R.string.admin_disable_provider))
        awaitApi { !provider("anthropic").isEnabled }
        clickIn("Anthropic", text(R.string.admin_enable_provider))
        awaitApi { provider("anthropic").isEnabled }
        click("OpenAI")
        field("API-ключ", "sk-stand-in")
        click("Сохранить изменения")
        // Only hasApiKey is read back, not the key text.
        awaitApi { provider("openai").hasApiKey }

        click("Модели")
        click("Claude 3.5 Haiku")
        field("Приоритет", "35")
        click("Сохранить изменения")
        awaitApi { admin.models().first { it.modelName == "claude-3-5-haiku" }.priority == 35 }
    }

    @Test
    fun adminSavesAPlanAndTheSettingsRetriesAndDeletesAJobAndRefreshesTheOverview() {
        signIn(admin = true)
        // The loop spins until the job reports completed, so the job has finished before the panel
        // opens.
        val jobId = runBlocking {
            val id = app.container.jobsRepository.createBlankJob("docx", "admin-retry", "A memo", 1)
            while (app.container.jobsRepository.job(id).status != "completed") Unit
            id
        }
        openPanel("Тарифы")
        // The free plan's card comes first.
        node(hasText("FREE"))
        field("Токенов в день", "25000")
        click("Сохранить изменения")
        awaitApi { admin.planSettings().first { it.planName == "free" }.dailyTokenLimit == 25000 }

        click("Настройки")
        field("Terms URL", "https://welvaza.test/terms")
        // A new line typed after the last MIME type stays for the next one.
        val types = runBlocking { admin.settings().security.allowedMimeTypes }
        // The existing types go one per line, followed by a new line and image/gif, so the saved
        // list must be the old list with image/gif appended.
        field("MIME-типы", types.joinToString("\n")).apply { performTextInput("\n"); performTextInput("image/gif") }
        click("Сохранить изменения")
        awaitApi { admin.settings().ui.termsUrl == "https://welvaza.test/terms" }
        assertEquals(types + "image/gif", runBlocking { admin.settings().security.allowedMimeTypes })

        // The newest job, this one, comes first.
        click("Задачи")
        node(hasText("admin-retry", substring = true))
        click("Retry")
        awaitApi { admin.jobs().first { it.id == jobId }.status == "queued" }
        click("Delete")
        awaitApi { admin.jobs().none { it.id == jobId } }

        click("Обзор")
        // The count is read from the repository and a user is registered with a raw request.
        // Pressing refresh must then raise the shown count by one.
        val users = runBlocking { admin.dashboard().totalUsers }
        await("Всего пользователей: $users")
        post("auth/register", """{"email":"${StandIn.newEmail()}","password":"secret123"}""")
        clickId(R.string.admin_refresh)
        await("Всего пользователей: ${users + 1}")
    }

    @Test
    fun theAdminChipAndRouteAreForAdminsOnly() {
        // Its own API, as this admin loses the role for good.
        ownServer()
        signIn(admin = true)
        val scenario = openPanel("Обзор")
        runBlocking {
            val me = app.container.authRepository.currentUser()
            // The admin removes its own admin role through the repository.
            admin.saveUser(me.copy(role = "user"))
            // A session change makes the app read the user again.
            app.container.authRepository.setDarkMode(false)
        }
        // The open admin route recomposes into the no-access text, because the route checks the
        // role while composing.
        await(text(R.string.admin_no_access))
        // Back returns to main, whose profile now shows the user role and no admin tools entry.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await(text(R.string.role_label) + ": user")
        compose.onNodeWithText(text(R.string.open_admin_tools)).assertDoesNotExist()
    }
}
