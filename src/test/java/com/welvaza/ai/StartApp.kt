package com.welvaza.ai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.welvaza.ai.core.API_BASE_URL_PROPERTY
import com.welvaza.ai.stub.ApiStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): the API stand-in on this machine, then the manifest's launcher activity
 * under Robolectric, as its host starts it; prints what the first screen shows. Its name matches no
 * test pattern, so it runs only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ApiStandIn(port = Integer.getInteger("standIn.port", 0)).start()
        System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl)
        println("API stand-in: ${server.baseUrl} (admin: ${server.adminEmail} / ${server.adminPassword})")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The session loads first; the screen has text once it has.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            println(compose.onRoot().printToString())
        }
        server.stop()
    }
}
