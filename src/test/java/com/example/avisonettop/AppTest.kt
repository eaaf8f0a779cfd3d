package com.example.avisonettop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.LoginRequest
import com.example.avisonettop.stubs.ApiStandIn
import com.example.avisonettop.stubs.GoogleSignInStandIn
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity under Robolectric against the API stand-in, started once per test sandbox. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val api: ApiStandIn by lazy { ApiStandIn().start().also { System.setProperty("avisonet.api.url", it.url) } }
    }

    /** Outside the compose rule, whose first step waits for the UI to be idle. */
    @get:Rule(order = 0)
    val clean = object : ExternalResource() {
        override fun before() {
            // Robolectric drops the main looper's queue between tests. A Compose UI dispatch caught there stays
            // marked as scheduled and never runs again, so nothing would get idle: run it now.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
            // Lifecycle keeps the first Application it met in a static; each Robolectric test brings a new one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // FileProvider keeps the first cache folder it met; each test has its own.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            api.reset()
            api.latestVersionCode = BuildConfig.VERSION_CODE
            RetrofitClient.init(context)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        scenario?.close()
    }

    /** Signs in through the app's own client, as a session kept from an earlier run. */
    fun signIn(email: String = "ana@avisonet.cl") = runBlocking {
        check(RetrofitClient.instance.login(LoginRequest(email, "clave123")).success)
        AuthSessionPrefs.markAuthenticated(context)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        it.onActivity(GoogleSignInStandIn::installOn)
        scenario = it
    }

    /** The next activity the app started, such as the installer or a checkout page. */
    fun nextStartedIntent(): Intent {
        var intent: Intent? = null
        compose.waitUntil(8_000) {
            scenario!!.onActivity { intent = shadowOf(it).nextStartedActivity }
            intent != null
        }
        return intent!!
    }

    /** Waits for `text` on screen; with inFields = false, text typed into a field does not count. */
    fun waitFor(text: String, substring: Boolean = false, inFields: Boolean = true, timeout: Long = 8_000) {
        val matcher = if (inFields) hasText(text, substring) else hasText(text, substring) and !hasSetTextAction()
        try {
            compose.waitUntil(timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("'$text' not shown; the screen holds:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
        }
    }

    fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks a button inside the card or row that holds `container`. */
    fun clickIn(container: String, button: String) {
        val matcher = hasText(button) and hasAnyAncestor(hasText(container))
        compose.waitUntil(8_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Answers the open photo or video picker with one file that the app can read. */
    fun answerPicker(name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) {
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$name")
        compose.waitUntil(5_000) {
            var open = false
            scenario!!.onActivity { open = shadowOf(it).peekNextStartedActivityForResult() != null }
            open
        }
        scenario!!.onActivity {
            shadowOf(it.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** Clicks the one node showing `text`, once a screen change leaves only one. */
    fun click(text: String) {
        waitFor(text)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(value)
    }

    /** Opens a section through the shell's menu. */
    fun menu(item: String) {
        compose.waitUntil(8_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }
}
