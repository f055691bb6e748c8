package com.welvaza.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvaza.ai.core.API_BASE_URL_PROPERTY
import com.welvaza.ai.data.local.sessionDataStore
import com.welvaza.ai.stub.ApiStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The API stand-in, started once for the test JVM, with the app pointed at it. */
object StandIn {
    val server: ApiStandIn = ApiStandIn().start()

    fun newEmail() = "user${System.nanoTime()}@welvaza.test"
}

/** Starts the app as its host does, against the stand-in, from an empty session. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: WelvaZaApplication get() = ApplicationProvider.getApplicationContext<Context>() as WelvaZaApplication
    protected val server: ApiStandIn get() = StandIn.server
    private var own: ApiStandIn? = null

    @Before
    fun clearSession() {
        System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl)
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

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Ends this test's activities, so that none of their screens or view models runs on into the next test; stops its own API. */
    @After
    fun closeActivities() {
        scenarios.forEach { it.close() }
        own?.stop()
    }

    /** An API of this test's own, started before the app's first call, that the app is pointed at. */
    protected fun ownServer(accessTokenTtlSeconds: Long = 900): ApiStandIn =
        ApiStandIn(accessTokenTtlSeconds = accessTokenTtlSeconds).start().also {
            own = it
            System.setProperty(API_BASE_URL_PROPERTY, it.baseUrl)
        }

    /** Posts [json] to the stand-in's [path] behind the app's back, giving the status code. */
    protected fun post(path: String, json: String): Int {
        val body = json.toRequestBody("application/json".toMediaType())
        return OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path).post(body).build()).execute().use { it.code }
    }

    protected fun text(id: Int): String = app.getString(id)

    /**
     * Waits for a node that [matcher] finds, letting the main looper's delayed work (polls) run and
     * scrolling lazy lists, which compose only the items in view.
     */
    protected fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            found(matcher) || compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { list ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[list].performScrollToNode(matcher) }.isSuccess && found(matcher)
            }
        }
        return compose.onAllNodes(matcher)[0].also { node -> runCatching { node.performScrollTo() } }
    }

    private fun found(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    protected fun await(text: String, substring: Boolean = false) {
        node(hasText(text, substring))
    }

    protected fun click(text: String) {
        node(hasText(text) and isEnabled()).performClick()
    }

    protected fun clickId(id: Int) = click(text(id))

    /** The next activity the app starts (a browser, a share sheet), once it has started one. */
    protected fun startedIntent(): Intent {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).peekNextStartedActivity() != null
        }
        return shadowOf(app).nextStartedActivity
    }

    /** Waits until [condition], as read through the API or a view model, holds, letting polls run. */
    protected fun awaitApi(condition: suspend () -> Boolean) {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            runBlocking { condition() }
        }
    }
}
