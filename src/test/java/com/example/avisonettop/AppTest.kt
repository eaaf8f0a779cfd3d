package com.example.avisonettop

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.LoginRequest
import com.example.avisonettop.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity under Robolectric against the API stand-in, started once per test sandbox. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val api: ApiStandIn by lazy { ApiStandIn().start().also { System.setProperty("avisonet.api.url", it.url) } }
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun resetStandIn() {
        api.reset()
        api.latestVersionCode = BuildConfig.VERSION_CODE
        RetrofitClient.init(context)
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** Signs in through the app's own client, as a session kept from an earlier run. */
    fun signIn(email: String = "ana@avisonet.cl") = runBlocking {
        check(RetrofitClient.instance.login(LoginRequest(email, "clave123")).success)
        AuthSessionPrefs.markAuthenticated(context)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 8_000) {
        try {
            compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("'$text' not shown; the screen holds:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
        }
    }

    fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).performScrollTo().performTextInput(value)
    }

    /** Opens a section through the shell's menu. */
    fun menu(item: String) {
        compose.waitUntil(8_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }
}
