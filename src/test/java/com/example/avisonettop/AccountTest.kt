/*
 * Robolectric UI tests of the account screens, driven through Compose test helpers against the
 * test server held in api. Each test signs in, launches the app and moves around by menu and
 * button text. It then checks both what the screen shows and what the server recorded. Reads of
 * api's state are done under synchronized(api).
 */
package com.example.avisonettop

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.ToggleBlockRequest
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/** Profile, security and blocked users. */
class AccountTest : AppTest() {
    /**
     * A getter, not a stored value, so each access reads the user's current record; it is null
     * once the account is deleted.
     */
    private val ana get() = synchronized(api) { api.user("ana@avisonet.cl") }

    private fun openProfile() {
        signIn()
        launch()
        menu("Mi perfil")
        // The test waits for a text that appears only after the profile has loaded, so the next
        // step acts on filled fields.
        waitFor("Providencia")
    }

    private fun openSecurity() {
        openProfile()
        click("Seguridad")
        waitFor("Verificacion en dos pasos")
    }

    @Test
    fun profileSavesANewNameRegionAndPhoto() {
        openProfile()
        compose.onNodeWithText("Nombre").performTextReplacement("Anita")
        // Tapping the current region opens its menu. Choosing a new region clears city and
        // district, so both are picked again.
        click("Metropolitana")
        click("Valparaiso")
        click("Ciudad")
        click("Vina del Mar")
        click("Comuna")
        click("Recreo")
        click("Galeria")
        // Answers the gallery picker with yo.jpg.
        answerPicker("yo.jpg")
        click("Guardar cambios")
        waitFor("Perfil actualizado")
        // The expected ids are country, region, city and district, in that order.
        assertEquals(listOf("Anita", listOf(1, 11, 110, 1100)), listOf(ana!!.name, ana!!.location))
        // The server keeps the uploaded file name, which photoPart sets to avatar_upload.jpg
        // whatever the picked file was called.
        assertTrue(ana!!.image!!.endsWith("avatar_upload.jpg"))
        // Leaving and reopening the profile proves the new district is read back from the server.
        menu("Inicio")
        menu("Mi perfil")
        waitFor("Recreo")
    }

    @Test
    fun cameraPhotoOutlivesARecreation() {
        // The camera permission is granted up front, so no permission dialog stands between the
        // tap and the capture intent.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        signIn()
        val app = launch()
        menu("Mi perfil")
        waitFor("Providencia")
        click("Camara")
        var request: ShadowActivity.IntentForResult? = null
        // Polls the activity until the camera intent has started, then reads the output URI the
        // app created for it.
        compose.waitUntil(5_000) { app.onActivity { request = shadowOf(it).nextStartedActivityForResult }; request != null }
        val output = request!!.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The content resolver answers reads of that URI with three bytes, which the save then
        // copies into the upload.
        shadowOf(context.contentResolver).registerInputStreamSupplier(output) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        // The activity is recreated while the camera is open; the result reaches the new one.
        app.recreate().onActivity { shadowOf(it).callOnActivityResult(request!!.requestCode, Activity.RESULT_OK, null) }
        // Waits until the recreated screen shows an enabled save button.
        compose.waitUntil(8_000) { compose.onAllNodes(hasText("Guardar cambios") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Guardar cambios")
        waitFor("Perfil actualizado")
        // The photo still reaches the server after the recreation.
        assertTrue(ana!!.image!!.endsWith("avatar_upload.jpg"))
    }

    /**
     * The screen ends just past "Eliminar cuenta", where the snackbar shows: a tap on the snackbar must not reach
     * the button, as the snackbar is drawn over the list.
     */
    @Test
    @Config(qualifiers = "h1280dp")
    fun profileSnackbarIsDrawnOverTheList() {
        openProfile()
        click("Guardar cambios")
        waitFor("Perfil actualizado")
        // If the tap passed through the snackbar, it would land on Eliminar cuenta and open its
        // confirmation.
        compose.onNodeWithText("Perfil actualizado").performClick()
        compose.waitForIdle()
        assertFalse(shown("Confirmar eliminacion"))
    }

    @Test
    fun deletedAccountLandsOnLogin() {
        openProfile()
        click("Eliminar cuenta")
        click("Confirmar eliminacion")
        // The login screen's reset link shows that the session ended.
        waitFor("Olvide mi contrasena")
        // The server no longer holds the user.
        assertNull(ana)
        assertFalse(AuthSessionPrefs.isAuthenticated(context))
    }

    @Test
    fun passwordChangeFailsLocallyOnMismatchThenSucceeds() {
        openSecurity()
        type("Parolă actuală", "clave123")
        type("Parolă nouă", "nueva456")
        type("Confirmare parolă", "nueva457")
        // The password fields must mask their input, so neither typed value appears as text.
        assertFalse(shown("clave123") || shown("nueva457"))
        click("Schimbă parola")
        waitFor("Las contrasenas nuevas no coinciden")
        // The mismatch is caught before any request: the server saw no change_password call.
        assertFalse(synchronized(api) { "api/user/security/change_password.php" in api.requests })
        compose.onNodeWithText("Confirmare parolă").performTextReplacement("nueva456")
        click("Schimbă parola")
        waitFor("Contrasena actualizada")
        // The server now stores the new password.
        assertEquals("nueva456", ana!!.password)
    }

    @Test
    fun twoFactorSwitchedOnMakesTheNextLoginAskForTheCode() {
        openSecurity()
        // The first switch on the security screen is two-factor; the second, used in the next
        // test, is notifications.
        compose.onAllNodes(isToggleable())[0].performClick()
        // Waits until the server records two-factor as on before signing out.
        compose.waitUntil(8_000) { synchronized(api) { ana!!.twoFactor } }
        menu("Cerrar sesion")
        type("Correo", "ana@avisonet.cl")
        type("Contrasena", "clave123")
        click("Ingresar")
        waitFor("Ingresa el codigo que enviamos a tu correo.")
    }

    @Test
    fun notificationsSwitchIsKeptAndTheSessionLogsOut() {
        openSecurity()
        compose.onAllNodes(isToggleable())[1].performClick()
        // Waits until false is written under notifications_enabled; true is the default when the
        // key is absent.
        compose.waitUntil(5_000) { !context.getSharedPreferences("avisonet_settings", Context.MODE_PRIVATE).getBoolean("notifications_enabled", true) }
        click("Ieșire cont curent")
        waitFor("Olvide mi contrasena")
        assertFalse(AuthSessionPrefs.isAuthenticated(context))
    }

    @Test
    fun blockedUsersListsABlockAndUnblockEmptiesIt() {
        signIn()
        // The block, with reason Spam, is created through the API before launch, so the list has
        // one entry when opened.
        runBlocking { RetrofitClient.instance.toggleUserBlock(ToggleBlockRequest(api.user("bruno@avisonet.cl")!!.id, "Spam")) }
        launch()
        menu("Mi perfil")
        click("Usuarios bloqueados")
        waitFor("Motivo: Spam")
        click("Desbloquear")
        waitFor("Não há usuários bloqueados.")
        // The unblock reached the server, which holds no blocks now.
        assertTrue(synchronized(api) { api.blocks.isEmpty() })
    }
}
