/*
 * Provides the sign-in, two-step verification, registration and password recovery screens, all
 * laid out by AuthColumn. LoginScreen edits email and password on LoginViewModel and reacts to its
 * state: success goes to the dashboard, and a two-step requirement opens verify_2fa. Google
 * sign-in fetches an ID token through Credential Manager and hands it to the same view model. The
 * other three screens use AccountFormViewModel and report through FormFeedback. enterDashboard
 * calls onAuthenticated and then replaces the whole back stack with the dashboard.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.viewmodel.AccountFormViewModel
import com.example.avisonettop.ui.viewmodel.FormUiState
import com.example.avisonettop.ui.viewmodel.LoginUiState
import com.example.avisonettop.ui.viewmodel.LoginViewModel
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch

/** A signed-in user goes on to the dashboard, with the sign-in screens left off the back stack. */
private fun NavHostController.enterDashboard(onAuthenticated: () -> Unit) {
    // onAuthenticated runs before the dashboard route is pushed, so the caller hears of the
    // sign-in first.
    onAuthenticated()
    // popUpTo(0) with inclusive removes every entry, so Back cannot return to the sign-in screens.
    navigate("dashboard") { popUpTo(0) { inclusive = true } }
}

@Composable
private fun AuthColumn(title: String, content: @Composable () -> Unit) {
    // The column scrolls vertically, so longer forms such as registration fit on small screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * password switches to masked input. onValueChange comes last so callers can pass it as a trailing
 * lambda.
 */
@Composable
private fun FormField(label: String, value: String, password: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/** The form state's message in the colour of its outcome; a spinner while it runs. */
@Composable
internal fun FormFeedback(state: FormUiState) {
    // Idle draws nothing, so the slot takes no space before the first submit.
    when (state) {
        FormUiState.Loading -> CircularProgressIndicator()
        is FormUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
        is FormUiState.Success -> Text(state.message, color = MaterialTheme.colorScheme.primary)
        FormUiState.Idle -> Unit
    }
}

@Composable
fun LoginScreen(
    onAuthenticated: () -> Unit,
    navController: NavHostController,
    viewModel: LoginViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var googleError by remember { mutableStateOf<String?>(null) }

    // Keyed on uiState, so the effect runs once for each new state, and only Success and
    // Require2FA lead anywhere.
    LaunchedEffect(viewModel.uiState) {
        when (viewModel.uiState) {
            LoginUiState.Success -> {
                // On both outcomes resetError is called before navigating.
                viewModel.resetError()
                navController.enterDashboard(onAuthenticated)
            }
            LoginUiState.Require2FA -> {
                viewModel.resetError()
                navController.navigate("verify_2fa")
            }
            else -> Unit
        }
    }

    AuthColumn("Iniciar sesion") {
        FormField("Correo", viewModel.email) { viewModel.email = it }
        FormField("Contrasena", viewModel.password, password = true) { viewModel.password = it }
        // Only loading and errors are shown inline; Success and Require2FA are handled by the
        // effect above.
        when (val state = viewModel.uiState) {
            LoginUiState.Loading -> CircularProgressIndicator()
            is LoginUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
        Button(onClick = { viewModel.onLoginClick() }, modifier = Modifier.fillMaxWidth()) { Text("Ingresar") }
        // The Google button appears only when the view model reports it as enabled.
        if (viewModel.googleEnabled) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    googleError = null
                    scope.launch {
                        try {
                            // setFilterByAuthorizedAccounts(false) offers every Google account on
                            // the device, not only those that signed in before. The server client
                            // id sets the audience of the returned ID token.
                            val option = GetGoogleIdOption.Builder()
                                .setServerClientId(viewModel.googleClientId)
                                .setFilterByAuthorizedAccounts(false)
                                .build()
                            val result = CredentialManager.create(context)
                                .getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
                            // createFrom reads the credential's bundle as a Google ID token. After
                            // the token is handed over, any navigation comes only from changes to
                            // uiState.
                            viewModel.onGoogleTokenReceived(GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
                        } catch (e: Exception) {
                            // A cancelled prompt, a missing account, a credential of another kind
                            // and any exception from the view model call all end here with the
                            // same message.
                            googleError = "No fue posible iniciar sesion con Google"
                        }
                    }
                }
            ) { Text("Continuar con Google") }
            googleError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { navController.navigate("register") }) { Text("Crear cuenta") }
            TextButton(onClick = { navController.navigate("forgot_password") }) { Text("Olvide mi contrasena") }
        }
        // Browsing without an account also clears the back stack, so Back does not return to
        // login.
        TextButton(onClick = { navController.navigate("browse") { popUpTo(0) { inclusive = true } } }) { Text("Ver avisos sin cuenta") }
    }
}

@Composable
fun Verify2faScreen(
    onAuthenticated: () -> Unit,
    navController: NavHostController,
    viewModel: AccountFormViewModel = viewModel()
) {
    // The code and the trust choice are local to this screen and are sent only when Verificar is
    // pressed.
    var code by remember { mutableStateOf("") }
    var trustDevice by remember { mutableStateOf(false) }
    LaunchedEffect(viewModel.uiState) {
        // Any Success from verify2fa leads straight to the dashboard.
        if (viewModel.uiState is FormUiState.Success) navController.enterDashboard(onAuthenticated)
    }
    AuthColumn("Verificacion en dos pasos") {
        Text("Ingresa el codigo que enviamos a tu correo.")
        FormField("Codigo", code) { code = it }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { trustDevice = !trustDevice }) {
            Checkbox(checked = trustDevice, onCheckedChange = { trustDevice = it })
            Text("Confiar en este dispositivo")
        }
        FormFeedback(viewModel.uiState)
        Button(onClick = { viewModel.verify2fa(code, trustDevice) }, modifier = Modifier.fillMaxWidth()) { Text("Verificar") }
    }
}

@Composable
fun RegisterScreen(
    navController: NavHostController,
    viewModel: AccountFormViewModel = viewModel()
) {
    val labels = listOf("name" to "Nombre", "last_name" to "Apellido", "email" to "Correo", "phone" to "Telefono")
    // The map starts empty, so a field never typed is absent from it and shows as "" through
    // orEmpty(). For example, typing only a name gives register a map with the single key "name".
    var fields by remember { mutableStateOf(mapOf<String, String>()) }
    AuthColumn("Crear cuenta") {
        // The keys are the names register receives, and each edit builds a new map so the state
        // change triggers recomposition.
        labels.forEach { (key, label) -> FormField(label, fields[key].orEmpty()) { fields = fields + (key to it) } }
        FormField("Contrasena", fields["password"].orEmpty(), password = true) { fields = fields + ("password" to it) }
        FormField("Repite la contrasena", fields["password_confirm"].orEmpty(), password = true) { fields = fields + ("password_confirm" to it) }
        FormFeedback(viewModel.uiState)
        if (viewModel.uiState is FormUiState.Success) {
            // After success this button leads to login, and popUpTo("login") with inclusive drops
            // the earlier login entry so only the new one remains.
            Button(onClick = { navController.navigate("login") { popUpTo("login") { inclusive = true } } }, modifier = Modifier.fillMaxWidth()) {
                Text("Ir a iniciar sesion")
            }
        } else {
            // The two passwords are not compared on this screen; both go to register in the map.
            Button(onClick = { viewModel.register(fields) }, modifier = Modifier.fillMaxWidth()) { Text("Registrarme") }
        }
        TextButton(onClick = { navController.popBackStack() }) { Text("Ya tengo cuenta") }
    }
}

@Composable
fun ForgotPasswordScreen(
    navController: NavHostController,
    viewModel: AccountFormViewModel = viewModel()
) {
    var email by remember { mutableStateOf("") }
    AuthColumn("Recuperar contrasena") {
        FormField("Correo", email) { email = it }
        FormFeedback(viewModel.uiState)
        // The email is sent exactly as typed.
        Button(onClick = { viewModel.forgotPassword(email) }, modifier = Modifier.fillMaxWidth()) { Text("Enviar instrucciones") }
        TextButton(onClick = { navController.popBackStack() }) { Text("Volver") }
    }
}
