package com.welvaza.ai

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvaza.ai.core.API_BASE_URL_PROPERTY
import com.welvaza.ai.data.local.sessionDataStore
import com.welvaza.ai.stub.ApiStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The API stand-in, started once for the test JVM, with the app pointed at it. */
object StandIn {
    val server: ApiStandIn = ApiStandIn().start().also { System.setProperty(API_BASE_URL_PROPERTY, it.baseUrl) }

    fun newEmail() = "user${System.nanoTime()}@welvaza.test"
}

/** Starts the app as its host does, against the stand-in, from an empty session. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: WelvaZaApplication get() = ApplicationProvider.getApplicationContext<Context>() as WelvaZaApplication
    protected val server: ApiStandIn get() = StandIn.server

    @Before
    fun clearSession() {
        server
        // The session DataStore is one per process, so it still holds the previous test's session.
        runBlocking { app.sessionDataStore.edit { it.clear() } }
    }

    /** Past onboarding and signed in (a new user, or the admin) through the app's own repository. */
    protected fun signIn(email: String = StandIn.newEmail(), admin: Boolean = false): String = runBlocking {
        val auth = app.container.authRepository
        auth.completeOnboarding()
        if (admin) auth.login(server.adminEmail, server.adminPassword) else auth.register(email, "secret123")
        if (admin) server.adminEmail else email
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    protected fun text(id: Int): String = app.getString(id)

    /** Waits for a node showing [text], letting the main looper's delayed work (polls) run. */
    protected fun await(text: String, substring: Boolean = false) {
        try { compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        } } catch (e: Throwable) { println("DEBUG TREE: " + compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString()); throw e }
    }

    protected fun click(text: String) {
        await(text)
        val node = compose.onAllNodesWithText(text)[0]
        runCatching { node.performScrollTo() } // only inside a scrolling list
        node.performClick()
    }

    protected fun clickId(id: Int) = click(text(id))
}
