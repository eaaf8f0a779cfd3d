/*
 * Exercises the blog: openBlog signs in only when an email is given, then launches and opens Blog
 * from the menu, and openTips opens one post and waits for its body. Writes are checked in api
 * through waitForApi, which polls a condition under the api lock for up to 8 seconds. Blank forms
 * are checked by the absence of a save request.
 */
package com.example.avisonettop

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Blog list, post with comments, editor. */
class BlogTest : AppTest() {
    private fun openBlog(email: String?) {
        email?.let(::signIn)
        launch()
        menu("Blog")
    }

    private fun openTips() {
        click("Consejos para vender rapido")
        waitFor("Publica fotos con luz natural y responde pronto.")
    }

    private fun waitForApi(check: () -> Boolean) = compose.waitUntil(8_000) { synchronized(api) { check() } }

    @Test
    fun listOpensAPostWithItsCommentsAndNestedReply() {
        openBlog(null)
        openTips()
        waitFor("Muy util, gracias.")
        waitFor("Gracias a ti, Bruno.")
        waitFor("Fotos claras y buen precio.")
    }

    @Test
    fun commentAndReplyArePostedWithAnEmoji() {
        openBlog("bruno@avisonet.cl")
        openTips()
        type("Comentario", "Gracias")
        // The comment is expected as 'Gracias🔥' with no 😀, so only the second tap adds to the
        // text.
        click("😀")
        click("🔥")
        click("Comentar")
        waitForApi { api.comments.any { it.text == "Gracias🔥" && it.parentId == null } }
        // inFields = false ignores the input, so only the posted comment matches, not a leftover
        // draft.
        waitFor("Gracias🔥", inFields = false)
        // Index 0 is the first Responder button; the banner below confirms it replies to Bruno's
        // comment.
        compose.onAllNodesWithText("Responder")[0].performClick()
        waitFor("Respondiendo a Bruno Diaz")
        type("Comentario", "De nada")
        click("Comentar")
        // The first stored comment becomes the reply's parent, and the reply must carry its id as
        // parentId.
        val first = synchronized(api) { api.comments.first() }
        waitForApi { api.comments.any { it.text == "De nada" && it.parentId == first.id } }
    }

    @Test
    fun relatedPostOpens() {
        openBlog(null)
        openTips()
        click("Como tomar buenas fotos")
        waitFor("Usa luz de dia.")
    }

    @Test
    fun newPostIsPublishedAndShowsInTheUsersListWhileBlanksFailLocally() {
        openBlog("ana@avisonet.cl")
        click("Nueva entrada")
        // Blank title and content fail locally, with no save request.
        click("Publicar")
        waitFor("Completa el titulo y el contenido")
        assertFalse(synchronized(api) { "api/user/blog/save.php" in api.requests })
        type("Título", "Mi primera venta")
        type("Contenido *", "Fue facil.")
        click("Publicar")
        waitFor("Mis entradas")
        waitFor("Mi primera venta")
        // A new post from the user is stored as 'pending', not published.
        assertEquals("pending", synchronized(api) { api.posts.single { it.title == "Mi primera venta" }.status })
    }

    @Test
    fun ownPostIsEditedThenDeleted() {
        openBlog("ana@avisonet.cl")
        clickIn("Como tomar buenas fotos", "Editar")
        waitFor("Título")
        compose.onNodeWithText("Título").performTextReplacement("Fotos que venden")
        click("Guardar borrador")
        // Saving as a draft must store the renamed post with status 'draft' before the list
        // reappears.
        waitForApi { api.posts.any { it.title == "Fotos que venden" && it.status == "draft" } }
        waitFor("Mis entradas")
        clickIn("Fotos que venden", "Eliminar")
        waitForApi { api.posts.none { it.title == "Fotos que venden" } }
    }
}
