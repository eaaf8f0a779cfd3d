/*
 * Covers the sign-in flows from the login screen, which openLogin reaches through the menu and
 * recognises by its forgot-password link. logIn fills both fields and presses Ingresar. `sent`
 * checks under the api lock whether a path was requested, so a test can show that a form rejected
 * locally made no call. Success is judged by the dashboard's 'Nuevo aviso' button and by
 * AuthSessionPrefs.
 */
package com.example.avisonettop

import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.stubs.GoogleSignInStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Test

/** Login, two-factor, Google, register and forgot password. */
class AuthTest : AppTest() {
    private fun openLogin() {
        launch()
        menu("Iniciar sesion")
        waitFor("Olvide mi contrasena")
    }

    private fun logIn(email: String, password: String) {
        type("Correo", email)
        type("Contrasena", password)
        click("Ingresar")
    }

    private fun sent(path: String) = synchronized(api) { path in api.requests }

    @Test
    fun loginWithEmailAndPasswordReachesTheDashboard() {
        openLogin()
        logIn("ana@avisonet.cl", "clave123")
        waitFor("Nuevo aviso")
        assertTrue(AuthSessionPrefs.isAuthenticated(context))
    }

    @Test
    fun blankFieldsFailWithoutRequestAndAWrongPasswordShowsTheServerError() {
        openLogin()
        click("Ingresar")
        waitFor("Por favor completa todos los campos")
        // Blank fields are rejected before any login request is made.
        assertFalse(sent("api/auth/login.php"))
        logIn("ana@avisonet.cl", "otra")
        waitFor("Correo o contrasena incorrectos")
        assertFalse(AuthSessionPrefs.isAuthenticated(context))
    }

    @Test
    fun twoFactorUserEntersTheCode() {
        openLogin()
        logIn("carla@avisonet.cl", "clave123")
        waitFor("Verificacion en dos pasos")
        type("Codigo", "000000")
        click("Verificar")
        waitFor("Codigo incorrecto")
        // The wrong code is still in the field, so it is cleared, found by its own text, before
        // the real code is typed.
        compose.onNodeWithText("000000").performTextClearance()
        // The valid code is read from api for Carla, so the test uses whatever code was issued.
        type("Codigo", api.twoFactorCode("carla@avisonet.cl")!!)
        // Trusting the device is what lets the second login below skip the two-factor screen.
        click("Confiar en este dispositivo")
        click("Verificar")
        waitFor("Nuevo aviso")
        assertTrue(AuthSessionPrefs.isAuthenticated(context))
        // After logout the app is back on the login form, so logIn can be called directly.
        menu("Cerrar sesion")
        logIn("carla@avisonet.cl", "clave123")
        waitFor("Nuevo aviso")
        assertFalse(shown("Verificacion en dos pasos"))
    }

    @Test
    fun googleSignInThroughItsStandIn() {
        // Set before launch, so the Google sign-in installed on the activity answers with Bruno's
        // account; 'Notebook usado' appearing and the mobile login request show that path was
        // taken.
        GoogleSignInStandIn.account = "bruno@avisonet.cl"
        openLogin()
        click("Continuar con Google")
        waitFor("Notebook usado")
        assertTrue(sent("api/auth/google_mobile_login.php"))
    }

    @Test
    fun registerThenLogInWithTheNewAccount() {
        openLogin()
        click("Crear cuenta")
        type("Nombre", "Elena")
        type("Apellido", "Soto")
        type("Correo", "elena@correo.cl")
        type("Contrasena", "secreta1")
        type("Repite la contrasena", "secreta1")
        click("Registrarme")
        waitFor("Cuenta creada. Ya puedes iniciar sesion")
        click("Ir a iniciar sesion")
        logIn("elena@correo.cl", "secreta1")
        // The new account has no ads, so the empty dashboard text proves the login used it.
        waitFor("Aun no publicas avisos.")
        assertEquals("Elena", api.user("elena@correo.cl")!!.name)
    }

    @Test
    fun forgotPasswordNeedsAnEmailAndShowsTheMessage() {
        openLogin()
        click("Olvide mi contrasena")
        click("Enviar instrucciones")
        waitFor("Ingresa tu correo")
        assertFalse(sent("api/auth/forgot_password.php"))
        type("Correo", "ana@avisonet.cl")
        click("Enviar instrucciones")
        waitFor("Si el correo esta registrado, te enviamos las instrucciones")
        // Exactly one reset is recorded, for the typed address.
        assertEquals(listOf("ana@avisonet.cl"), api.passwordResets)
    }
}
