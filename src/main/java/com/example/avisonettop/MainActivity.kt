package com.example.avisonettop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.tracking.AppPresenceTracker
import com.example.avisonettop.ui.common.AppUpdateHost
import com.example.avisonettop.ui.navigation.AppNavigation

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.init(this)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                        AppNavigation(
                            navController = rememberNavController(),
                            onAuthenticated = { AppPresenceTracker.onAuthenticated(this@MainActivity) }
                        )
                        AppUpdateHost()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppPresenceTracker.onAppForeground(this)
    }

    override fun onStop() {
        super.onStop()
        AppPresenceTracker.onAppBackground(this)
    }
}
