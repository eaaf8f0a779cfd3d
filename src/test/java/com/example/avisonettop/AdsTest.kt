/*
 * Drives the ad screens end to end: each test either signs in or stays a visitor, launches
 * MainActivity, clicks by visible text, then checks both the screen and the records held by the
 * shared `api`. The helpers chain: openBikeAsBruno signs in as a user who does not own the bike,
 * opens Inicio and then the bike's detail, and openAd confirms the detail screen by its publisher
 * line. Every read of `api`'s lists is wrapped in synchronized(api), so it does not race with the
 * app's own requests while the UI runs. waitForRecord polls until a record exists, so asserts run
 * only after the request has landed.
 */
package com.example.avisonettop

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.avisonettop.data.api.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Browse, ad detail, favorites, dashboard, create and edit. */
class AdsTest : AppTest() {
    /**
     * Looked up again on each access, so after an edit it returns the current record. `first`
     * throws if no title starts with 'Bicicleta'; the edit test's new title 'Bicicleta aro 29'
     * still matches.
     */
    private val bike get() = synchronized(api) { api.ads.first { it.title.startsWith("Bicicleta") } }

    private fun openAd(title: String) {
        click(title)
        // Substring match because the line holds more text after 'Publicado por'. Waiting for it
        // shows the detail screen is up, not the list.
        waitFor("Publicado por", substring = true)
    }

    /** Bruno, who does not own the bike, opens it from browse. */
    private fun openBikeAsBruno() {
        signIn("bruno@avisonet.cl")
        launch()
        menu("Inicio")
        openAd("Bicicleta de montana")
    }

    /**
     * Polls `read` under the api lock for up to 8 seconds until it returns non-null, then reads
     * once more and returns that value. A timeout fails inside waitUntil before the !! is reached.
     */
    private fun <T> waitForRecord(read: () -> T?): T {
        compose.waitUntil(8_000) { synchronized(api) { read() } != null }
        return synchronized(api) { read()!! }
    }

    @Test
    fun browseSearchesAndOpensAnAd() {
        launch()
        type("Buscar avisos", "guitarra")
        click("Buscar")
        // The search has been applied once the unmatching 'Notebook usado' is gone; opening an ad
        // before then could hit the unfiltered list.
        compose.waitUntil(5_000) { !shown("Notebook usado") }
        openAd("Clases de guitarra")
        waitFor("Clases particulares a domicilio.")
    }

    @Test
    fun likeThenUnlikeMovesTheCount() {
        openBikeAsBruno()
        // The count lives in the button label: 'Me gusta (0)' before, 'Te gusta (1)' after the
        // like, and back after the unlike. Each wait shows the label followed the server's answer.
        click("Me gusta (0)")
        waitFor("Te gusta (1)")
        click("Te gusta (1)")
        waitFor("Me gusta (0)")
        assertTrue(synchronized(api) { api.ads.isNotEmpty() })
    }

    @Test
    fun startChatOpensTheThread() {
        openBikeAsBruno()
        click("Enviar mensaje")
        // The thread opens on its existing first message, so seeing that message shows the chat
        // loaded this thread.
        waitFor("Hola, sigue disponible?")
    }

    @Test
    fun blockThenUnblockTheAdvertiser() {
        openBikeAsBruno()
        click("Bloquear usuario")
        waitFor("Desbloquear usuario")
        // Exactly one block must exist and it must name Ana, the bike's owner; `single` throws on
        // zero or on several.
        assertEquals(api.user("ana@avisonet.cl")!!.id, synchronized(api) { api.blocks.single().blocked })
        click("Desbloquear usuario")
        waitFor("Bloquear usuario")
        assertTrue(synchronized(api) { api.blocks.isEmpty() })
    }

    @Test
    fun reportTheAdWithAReasonAndDetails() {
        openBikeAsBruno()
        click("Reportar aviso")
        click("Fraude")
        type("Detalles", "Precio falso")
        click("Enviar reporte")
        // All five fields are compared as one list, so a failure prints them side by side. The
        // reported user is the ad's owner, Ana, not Bruno.
        val report = waitForRecord { api.reports.firstOrNull() }
        assertEquals(listOf("ad", bike.id, "fraud", "Precio falso", api.user("ana@avisonet.cl")!!.id),
            listOf(report["content_type"], report["target_id"], report["reason_code"], report["details"], report["reported_user_id"]))
    }

    @Test
    fun leaveAReviewWithRatingAndComment() {
        openBikeAsBruno()
        // Stars are picked by index: index 3 is the fourth '★', which the assert below expects as
        // rating 4.
        compose.onAllNodesWithText("★")[3].performClick()
        type("Comentario", "Buen vendedor")
        click("Enviar resena")
        val review = waitForRecord { api.reviews.firstOrNull() }
        assertEquals(4, review["rating"])
        assertEquals("Buen vendedor", review["comment"])
    }

    @Test
    fun relatedAdOpensInPlace() {
        launch()
        openAd("Bicicleta de montana")
        // A visitor fills in and sends the guest form first, so there is form state that could
        // leak into the related ad.
        type("Tu nombre", "Felipe")
        type("Tu correo", "felipe@correo.cl")
        type("Mensaje", "Tiene cargador?")
        click("Acepto la politica de privacidad")
        click("Enviar mensaje al anunciante")
        waitFor("Mensaje enviado al anunciante")
        click("Departamento en Providencia")
        waitFor("Dos dormitorios, cerca del metro.")
        // Opening the related ad must reset the form: neither the typed message nor the sent
        // confirmation may carry over.
        assertFalse(shown("Tiene cargador?") || shown("Mensaje enviado al anunciante"))
        type("Correo de contacto", "felipe@correo.cl")
        click("Ver conversacion")
        // Felipe's message went to the bike, so the lookup on the apartment finds no conversation
        // for his address.
        waitFor("No encontramos una conversacion con ese correo")
    }

    @Test
    fun visitorSendsAGuestMessageOnceThePrivacyIsAcceptedAndLooksItUp() {
        launch()
        openAd("Bicicleta de montana")
        type("Tu nombre", "Eva")
        type("Tu correo", "eva@correo.cl")
        type("Mensaje", "Hace envios?")
        // Sending before ticking the privacy box must show the error and make no send request.
        click("Enviar mensaje al anunciante")
        waitFor("Debes aceptar la politica de privacidad")
        assertFalse(synchronized(api) { "api/user/guest_messages/send.php" in api.requests })
        click("Acepto la politica de privacidad")
        click("Enviar mensaje al anunciante")
        waitFor("Mensaje enviado al anunciante")
        // The lookup uses Diego's address rather than Eva's, because a conversation for it already
        // exists and shows his message.
        type("Correo de contacto", "diego@correo.cl")
        click("Ver conversacion")
        waitFor("Hola, puedo verla el sabado?")
    }

    @Test
    fun favoritesListTheLikedAd() {
        signIn("bruno@avisonet.cl")
        // Likes the bike through the app's own client before launch, so Favoritos holds it when
        // the screen first loads.
        runBlocking { RetrofitClient.instance.toggleLike(bike.id.toString()) }
        launch()
        menu("Favoritos")
        openAd("Bicicleta de montana")
        waitFor("Aro 29, poco uso.")
    }

    @Test
    fun dashboardDeletesAnAd() {
        signIn()
        launch()
        // clickIn scopes Eliminar to the card holding this title, since every dashboard card has
        // such a button.
        clickIn("Clases de guitarra", "Eliminar")
        compose.waitUntil(5_000) { !shown("Clases de guitarra") }
        // The record itself must be gone from api, not only hidden on screen.
        assertTrue(synchronized(api) { api.ads.none { it.title == "Clases de guitarra" } })
    }

    @Test
    fun createAnAdWithAnImage() {
        signIn()
        launch()
        click("Nuevo aviso")
        // Only a category is set, so the local check must reject the form without sending a create
        // request.
        click("Categoria *")
        click("Inmuebles")
        click("Guardar aviso")
        waitFor("Completa titulo, descripcion, precio y categoria")
        assertFalse(synchronized(api) { "api/user/ads/create.php" in api.requests })
        type("Titulo *", "Sofa de cuero")
        type("Descripcion *", "Tres cuerpos")
        type("Precio *", "120000")
        click("Pais")
        click("Chile")
        click("Region")
        click("Valparaiso")
        click("Acepta tarjetas")
        click("A domicilio")
        click("Agregar imagenes")
        // Answers the picker with one file; the counter line then confirms one image is queued for
        // upload.
        answerPicker("sofa.png")
        waitFor("Por subir: 1 imagenes, 0 videos")
        click("Guardar aviso")
        waitFor("Mi panel")
        // Requires an image as well as the title, so the check passes only once the upload is
        // attached to the record.
        val ad = waitForRecord { api.ads.firstOrNull { it.title == "Sofa de cuero" && it.images.isNotEmpty() } }
        // After picking Inmuebles, Chile, Valparaiso and both options, the test expects category
        // 2, location [1, 11, null, null] with no lower levels, and one entry in each option list.
        assertEquals(listOf(2, listOf(1, 11, null, null), listOf("Acepta tarjetas"), listOf("A domicilio")), listOf(ad.category, ad.location, ad.features, ad.places))
        assertTrue(ad.images.single().url.endsWith("sofa.png"))
    }

    @Test
    fun editAnAdAndDeleteItsImage() {
        signIn()
        launch()
        clickIn("Bicicleta de montana", "Editar")
        // Waiting for the button ensures the existing image has loaded before it is removed.
        waitFor("Eliminar imagen")
        click("Eliminar imagen")
        compose.waitUntil(5_000) { !shown("Eliminar imagen") }
        // Replaces the whole title, where performTextInput would add to the existing text.
        compose.onNodeWithText("Titulo *").performTextReplacement("Bicicleta aro 29")
        click("Guardar aviso")
        waitFor("Mi panel")
        waitForRecord { api.ads.firstOrNull { it.title == "Bicicleta aro 29" } }
        // `bike` re-reads the renamed record; it must have no images and keep all four location
        // levels [1, 10, 100, 1000].
        assertTrue(bike.images.isEmpty())
        assertEquals(listOf(1, 10, 100, 1000), bike.location)
    }

    @Test
    fun promotionReachesAnUnpaidCheckout() {
        signIn()
        launch()
        clickIn("Bicicleta de montana", "Promocionar")
        click("Destacado 7 dias · $ 4990")
        click("Pagar con Flow")
        // Paying starts an external page; its URL must name the flow gateway and the one order
        // that was created.
        val url = nextStartedIntent().data.toString()
        val order = synchronized(api) { api.orders.single() }
        assertEquals("${api.url}payments/checkout.php?gateway=flow&order=${order.id}", url)
        // The order points at the bike with service 1 and stays 'pending', since nothing completes
        // the payment.
        assertEquals(listOf(bike.id, 1, "pending"), listOf(order.adId, order.serviceId, order.status))
    }
}
