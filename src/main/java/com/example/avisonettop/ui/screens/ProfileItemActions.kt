/*
 * Function-typed objects that wrap a ProfileViewModel for use as handlers. The name handler writes
 * input into the view model, the email and user-type handlers discard it, and the save action
 * calls saveProfile with the context it holds.
 */
package com.example.avisonettop.ui.screens

import android.content.Context
import com.example.avisonettop.ui.viewmodel.ProfileViewModel

/** Writes the typed name back to the view model. */
internal class NameChangeHandler(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.name = value
    }
}

/** Read-only fields ignore changes. */
internal object EmailReadOnlyChange : (String) -> Unit {
    override fun invoke(value: String) = Unit
}

internal object UserTypeReadOnlyChange : (String) -> Unit {
    override fun invoke(value: String) = Unit
}

internal class SaveAction(private val viewModel: ProfileViewModel, private val context: Context) : () -> Unit {
    override fun invoke() {
        viewModel.saveProfile(context)
    }
}
