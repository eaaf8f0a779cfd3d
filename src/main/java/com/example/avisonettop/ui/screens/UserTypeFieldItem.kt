/*
 * Shows the account type in a read-only, full-width text field inside a lazy list item. The view
 * model's raw userType is mapped to a display label.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.avisonettop.ui.viewmodel.ProfileViewModel

@Composable
internal fun LazyItemScope.UserTypeFieldItem(viewModel: ProfileViewModel) {
    // Only the exact string "company" gives "Empresa". Any other value, such as "Company" with a
    // capital C, shows "Particular", and readOnly prevents user edits.
    OutlinedTextField(
        value         = if (viewModel.userType == "company") "Empresa" else "Particular",
        onValueChange = UserTypeReadOnlyChange,
        label         = { Text("Tipo de cuenta") },
        modifier      = Modifier.fillMaxWidth(),
        readOnly      = true
    )
}
