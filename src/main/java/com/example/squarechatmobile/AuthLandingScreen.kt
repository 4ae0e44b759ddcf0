package com.example.squarechatmobile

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.network.ApiMessageResponse
import kotlinx.coroutines.launch

private enum class AuthForm { LOGIN, REGISTER, RESET }

/**
 * Login (with the birthdate confirmation the server may ask for), register with an e-mail code,
 * and the two-step password reset, plus the world switch. Username, password, birthdate and code
 * are shared by the forms, so a new account or password carries over to the login form.
 */
@Composable
internal fun AuthLandingScreen(
    world: World,
    authRepository: AuthRepository,
    onWorldChange: (World) -> Unit,
    onLoggedIn: (SessionData) -> Unit
) {
    val scope = rememberCoroutineScope()
    var form by rememberSaveable { mutableStateOf(AuthForm.LOGIN) }
    var resetStep by rememberSaveable { mutableStateOf(PasswordResetStep.REQUEST) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var birthdate by rememberSaveable { mutableStateOf("") }
    var needsBirthdate by rememberSaveable { mutableStateOf(false) }
    var birthdateError by rememberSaveable { mutableStateOf<String?>(null) }
    var email by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf("") }
    var newsletter by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by rememberSaveable { mutableStateOf(false) }
    val worldCode = world.apiWorldCode()

    fun show(next: AuthForm) {
        form = next
        resetStep = PasswordResetStep.REQUEST
        message = null
    }

    // Runs one call with the buttons disabled and shows its message.
    fun call(block: suspend () -> AuthCallResult<ApiMessageResponse>, onSuccess: () -> Unit) {
        busy = true
        scope.launch {
            val result = block()
            busy = false
            message = when (result) {
                is AuthCallResult.Success -> result.data.message
                is AuthCallResult.Error -> result.message
            }
            if (result is AuthCallResult.Success) onSuccess()
        }
    }

    fun login() {
        if (username.isBlank() || password.isBlank() || (needsBirthdate && birthdate.isBlank())) {
            message = tr(world, "Vul alle velden in.", "Fill in all fields.")
            return
        }
        busy = true
        scope.launch {
            val result = authRepository.login(username.trim(), password, worldCode, birthdate.takeIf { needsBirthdate })
            busy = false
            when (result) {
                is AuthCallResult.Success -> onLoggedIn(
                    SessionData(
                        username = result.data.username ?: username.trim(),
                        token = result.data.token,
                        world = result.data.world ?: worldCode,
                        audience = result.data.audience,
                        role = result.data.role
                    )
                )
                is AuthCallResult.Error -> {
                    needsBirthdate = needsBirthdate || result.needsBirthdateConfirmation
                    birthdateError = result.birthdateError
                    // A birthdate error is shown at its field instead.
                    message = if (result.birthdateError != null) null else result.message
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = world == World.NL, onClick = { onWorldChange(World.NL) }, label = { Text("NL") })
            FilterChip(selected = world == World.EN, onClick = { onWorldChange(World.EN) }, label = { Text("EN") })
        }
        message?.let { Text(it) }
        val fieldModifier = Modifier.fillMaxWidth()
        when (form) {
            AuthForm.LOGIN -> {
                OutlinedTextField(username, { username = it }, fieldModifier, label = { Text(tr(world, "Gebruikersnaam", "Username")) }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, fieldModifier, label = { Text(tr(world, "Wachtwoord", "Password")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                if (needsBirthdate) {
                    OutlinedTextField(
                        birthdate, { birthdate = it }, fieldModifier,
                        label = { Text(tr(world, "Geboortedatum (dd-mm-jjjj)", "Date of birth (dd-mm-yyyy)")) },
                        singleLine = true, isError = birthdateError != null
                    )
                    birthdateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                Button(onClick = { login() }, enabled = !busy) { Text(tr(world, "Inloggen", "Log in")) }
                TextButton(onClick = { show(AuthForm.REGISTER) }) { Text(tr(world, "Account aanmaken", "Create account")) }
                TextButton(onClick = { show(AuthForm.RESET) }) { Text(tr(world, "Wachtwoord vergeten?", "Forgot password?")) }
            }
            AuthForm.REGISTER -> {
                OutlinedTextField(username, { username = it }, fieldModifier, label = { Text(tr(world, "Gebruikersnaam", "Username")) }, singleLine = true)
                OutlinedTextField(email, { email = it }, fieldModifier, label = { Text(tr(world, "E-mailadres", "E-mail address")) }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, fieldModifier, label = { Text(tr(world, "Wachtwoord", "Password")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    birthdate, { birthdate = it }, fieldModifier,
                    label = { Text(tr(world, "Geboortedatum (dd-mm-jjjj)", "Date of birth (dd-mm-yyyy)")) }, singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = gender == "m", onClick = { gender = "m" }, label = { Text(tr(world, "Man", "Male")) })
                    FilterChip(selected = gender == "f", onClick = { gender = "f" }, label = { Text(tr(world, "Vrouw", "Female")) })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = newsletter, onCheckedChange = { newsletter = it })
                    Text(tr(world, "Nieuwsbrief ontvangen", "Receive the newsletter"))
                }
                Button(onClick = { call({ authRepository.sendEmailCode(email.trim(), worldCode) }) {} }, enabled = !busy) {
                    Text(tr(world, "Code versturen", "Send code"))
                }
                OutlinedTextField(code, { code = it }, fieldModifier, label = { Text(tr(world, "E-mailcode", "E-mail code")) }, singleLine = true)
                Button(
                    onClick = {
                        call({
                            authRepository.register(
                                username.trim(), email.trim(), password, birthdate.trim(), gender, newsletter, code.trim(), worldCode
                            )
                        }) {
                            form = AuthForm.LOGIN
                            code = ""
                        }
                    },
                    enabled = !busy
                ) { Text(tr(world, "Registreren", "Register")) }
                TextButton(onClick = { show(AuthForm.LOGIN) }) { Text(tr(world, "Terug naar inloggen", "Back to log in")) }
            }
            AuthForm.RESET -> {
                when (resetStep) {
                    PasswordResetStep.REQUEST -> {
                        OutlinedTextField(
                            username, { username = it }, fieldModifier,
                            label = { Text(tr(world, "Gebruikersnaam of e-mailadres", "Username or e-mail address")) }, singleLine = true
                        )
                        Button(
                            onClick = { call({ authRepository.requestPasswordReset(username.trim(), worldCode) }) { resetStep = PasswordResetStep.CONFIRM } },
                            enabled = !busy
                        ) { Text(tr(world, "Code versturen", "Send code")) }
                    }
                    PasswordResetStep.CONFIRM -> {
                        OutlinedTextField(code, { code = it }, fieldModifier, label = { Text(tr(world, "Code", "Code")) }, singleLine = true)
                        OutlinedTextField(
                            password, { password = it }, fieldModifier, label = { Text(tr(world, "Nieuw wachtwoord", "New password")) },
                            singleLine = true, visualTransformation = PasswordVisualTransformation()
                        )
                        Button(
                            onClick = {
                                call({ authRepository.resetPassword(username.trim(), code.trim(), password, worldCode) }) {
                                    form = AuthForm.LOGIN
                                    resetStep = PasswordResetStep.REQUEST
                                    code = ""
                                }
                            },
                            enabled = !busy
                        ) { Text(tr(world, "Wachtwoord wijzigen", "Change password")) }
                    }
                }
                TextButton(onClick = { show(AuthForm.LOGIN) }) { Text(tr(world, "Terug naar inloggen", "Back to log in")) }
            }
        }
    }
}
