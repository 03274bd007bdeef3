package com.ixvitix.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Switches the account: the new login is checked with the server before it replaces the current one. */
@Composable
fun ChangeLoginDialog(title: String, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val u = remember { mutableStateOf("") }
    val p = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = C.white, unfocusedTextColor = C.white, focusedBorderColor = C.silver)
    AlertDialog(
        onDismissRequest = ChangeLoginDismiss(onDone, busy),
        containerColor = C.panel2,
        title = { T(title, 18, bold = true) },
        text = {
            Column {
                OutlinedTextField(u.value, ChangeLoginUserInput(u), label = { Text("Username") }, singleLine = true, colors = colors)
                OutlinedTextField(p.value, ChangeLoginPassInput(p), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), colors = colors)
                err.value?.let { T(it, 13, Color(0xFFFF6B6B), maxLines = 3) }
            }
        },
        confirmButton = { Tv(onClick = ChangeLoginSaveClick(scope, busy, u, p, err, ctx, onDone)) { ChangeLoginSaveLabel(it, busy) } },
        dismissButton = { Tv(onClick = ChangeLoginDismiss(onDone, busy)) { T("Cancel", 14, C.silver, modifier = Modifier.padding(10.dp)) } },
    )
}
