/*
 * Exercises chat: openThread signs in, opens Mensajes and the bike's thread, and waits for its
 * first message. `thread` reads the chat thread from api under its lock with `single`, so any test
 * using it needs exactly one thread. Sends are checked in api.chatMessages and reports in
 * api.reports.
 */
package com.example.avisonettop

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Chat list, chat thread and guest messages. */
class MessagesTest : AppTest() {
    private val thread get() = synchronized(api) { api.chatThreads.single() }

    private fun openThread(email: String) {
        signIn(email)
        launch()
        menu("Mensajes")
        click("Bicicleta de montana")
        waitFor("Hola, sigue disponible?")
    }

    private fun chatInput() = compose.onNodeWithText("Mensaje")

    @Test
    fun threadListOpensTheThread() {
        openThread("ana@avisonet.cl")
        waitFor("Si, aun esta disponible.")
    }

    @Test
    fun sentTextAppearsAndABlankDraftSendsNothing() {
        openThread("bruno@avisonet.cl")
        // '>' is the send button; pressing it with an empty draft must make no send request.
        click(">")
        assertFalse(synchronized(api) { "api/chat/send.php" in api.requests })
        type("Mensaje", "Lo compro")
        click(">")
        // inFields = false, so the draft still in the input cannot satisfy the wait.
        waitFor("Lo compro", inFields = false)
        assertEquals("Lo compro", synchronized(api) { api.chatMessages.last().text })
    }

    @Test
    fun messageFromTheOtherUserArrivesByPolling() {
        openThread("bruno@avisonet.cl")
        // Ana's message is written straight into api, not through the app, so it can only appear
        // if the app polls.
        api.postChatMessage(thread.id, "ana@avisonet.cl", "Te la dejo en 230000")
        // Advances the main looper's clock by five seconds so a scheduled poll gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("Te la dejo en 230000")
    }

    @Test
    fun imageIsSent() {
        openThread("bruno@avisonet.cl")
        click("+")
        answerPicker("foto.png")
        compose.waitUntil(8_000) { synchronized(api) { api.chatMessages.last().type == "image" } }
        // Compared with true because `mediaUrl` may be null, and then the whole expression is
        // null.
        assertEquals(true, synchronized(api) { api.chatMessages.last().mediaUrl?.endsWith("foto.png") })
    }

    @Test
    fun blockAndUnblockDisableAndEnableTheInput() {
        openThread("bruno@avisonet.cl")
        click("Bloquear")
        waitFor("Desbloquear")
        // Blocking must disable the message input; unblocking enables it again.
        chatInput().assertIsNotEnabled()
        click("Desbloquear")
        waitFor("Bloquear")
        chatInput().assertIsEnabled()
    }

    @Test
    fun threadIsReported() {
        openThread("bruno@avisonet.cl")
        // '!' opens the report form.
        click("!")
        type("Detalles", "Me pide pagar por adelantado")
        click("Reportar")
        compose.waitUntil(8_000) { synchronized(api) { api.reports.isNotEmpty() } }
        val report = synchronized(api) { api.reports.single() }
        // The report targets the thread and names Ana, the other participant, since Bruno is the
        // one reporting.
        assertEquals(listOf("chat_thread", thread.id, api.user("ana@avisonet.cl")!!.id, "Me pide pagar por adelantado"),
            listOf(report["content_type"], report["target_id"], report["reported_user_id"], report["details"]))
    }

    @Test
    fun guestThreadOpensAndAReplyAppears() {
        signIn()
        launch()
        menu("Mensajes de visitantes")
        // Substring, since the row holds more than the visitor's name.
        waitFor("Diego", substring = true)
        click("Bicicleta de montana")
        waitFor("diego@correo.cl", substring = true)
        type("Respuesta", "Si, a las 10")
        click("Responder")
        waitFor("Si, a las 10", inFields = false)
        // The newest guest message must be the owner's reply.
        assertEquals("owner", synchronized(api) { api.guestMessages.last().sender })
    }
}
