/*
 * Shows the logo, the name and a spinner while a one-time effect asks AuthSessionManager whether
 * the stored session is valid. Depending on the answer it then calls one of the two callbacks,
 * never both. Whatever navigation follows is decided by the caller's callbacks.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.avisonettop.R
import com.example.avisonettop.data.api.AuthSessionManager

/** The first screen: it checks the stored session and hands on to one of the two actions. */
@Composable
fun StartupScreen(
    startupAuthenticatedAction: () -> Unit,
    startupNavigateAction: () -> Unit
) {
    val context = LocalContext.current
    // The effect is keyed on Unit, so the check runs once while this screen stays composed. The
    // spinner stays until a callback replaces the screen.
    LaunchedEffect(Unit) {
        if (AuthSessionManager.ensureAuthenticated(context)) startupAuthenticatedAction() else startupNavigateAction()
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 96dp logo drawn from the app's drawable resources.
        Image(painter = painterResource(R.drawable.logo_movil), contentDescription = "AvisoNet", modifier = Modifier.size(96.dp))
        Text("AvisoNet")
        CircularProgressIndicator()
    }
}
