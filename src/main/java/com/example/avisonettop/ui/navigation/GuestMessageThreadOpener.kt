/*
 * Works as an (Int, String) callback that navigates to guest_message_thread with the id and the
 * title, UTF-8 form-encoded.
 */
package com.example.avisonettop.ui.navigation

import androidx.navigation.NavHostController
import java.net.URLEncoder

internal class GuestMessageThreadOpener(
    private val navController: NavHostController
) : (Int, String) -> Unit {
    override fun invoke(
        id: Int,
        title: String
    ) {
        navController.navigate("guest_message_thread/$id/${URLEncoder.encode(title, "UTF-8")}")
    }
}
