/*
 * Checks what MainActivity shows at start and around a session: visitors land on browse, a stored
 * session lands on the dashboard. Setting api.latestVersionCode above BuildConfig.VERSION_CODE
 * makes the update dialog appear; without updateMandatory it can be dismissed. The presence and
 * logout tests follow events through the records and requests held by api.
 */
package com.example.avisonettop

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.tracking.AppPresencePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, update check, presence, protected routes and logout. */
class StartTest : AppTest() {
    @Test
    fun visitorStartsOnBrowseWithTheStandInAds() {
        launch()
        waitFor("Bicicleta de montana")
        assertTrue(shown("Buscar avisos"))
    }

    @Test
    fun storedSessionStartsOnTheDashboard() {
        signIn()
        launch()
        waitFor("Mi panel")
        waitFor("Departamento en Providencia")
    }

    @Test
    fun optionalUpdateClosesWithNotNow() {
        api.latestVersionCode = BuildConfig.VERSION_CODE + 1
        launch()
        waitFor("Se encontro la version 1.2.4.")
        waitFor("- Mejoras en el chat")
        click("Ahora no")
        compose.waitUntil(5_000) { !shown("Nueva version disponible") }
    }

    @Test
    fun mandatoryUpdateStaysAndHandsTheDownloadToTheInstaller() {
        api.latestVersionCode = BuildConfig.VERSION_CODE + 1
        api.updateMandatory = true
        launch()
        waitFor("Actualizar")
        // A mandatory update offers no dismiss button.
        assertFalse(shown("Ahora no"))
        click("Actualizar")
        val intent = nextStartedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The download is handed over as an APK through a content URI, and the dialog stays up
        // afterwards.
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(shown("Nueva version disponible"))
    }

    @Test
    fun presenceStartsAndStopsWithOneSessionId() {
        signIn()
        val scenario = launch()
        waitFor("Mi panel")
        // Moving to CREATED stops the activity, which must produce a 'stop' presence event.
        scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(8_000) { synchronized(api) { api.presence.any { it.first == "stop" } } }
        val events = synchronized(api) { api.presence.toList() }
        assertTrue(events.first().first == "start")
        // Start and stop must share one session id and carry Ana's user id; afterwards the stored
        // session id is cleared.
        assertEquals(1, events.map { it.second }.toSet().size)
        assertEquals(api.user("ana@avisonet.cl")!!.id, events.last().third)
        compose.waitUntil(5_000) { AppPresencePrefs.getSessionUuid(context) == null }
    }

    @Test
    fun protectedRouteSendsVisitorToLogin() {
        launch()
        menu("Mi panel")
        waitFor("Olvide mi contrasena")
        assertFalse(shown("Nuevo aviso"))
    }

    @Test
    fun logoutLandsOnLoginAndBackDoesNotReturn() {
        signIn()
        val scenario = launch()
        waitFor("Mi panel")
        menu("Cerrar sesion")
        waitFor("Olvide mi contrasena")
        assertFalse(AuthSessionPrefs.isAuthenticated(context))
        assertTrue(synchronized(api) { "api/auth/logout.php" in api.requests })
        scenario.onActivity {
            // Back after logout must finish the activity rather than return to the dashboard.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
