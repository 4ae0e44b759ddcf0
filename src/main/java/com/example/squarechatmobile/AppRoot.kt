package com.example.squarechatmobile

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.MaintenanceRepository
import com.example.squarechatmobile.data.MaintenanceSignal
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.RoomRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.data.UpdateCheckResult
import com.example.squarechatmobile.data.UpdateChecker
import com.example.squarechatmobile.data.UpdateRepository
import com.example.squarechatmobile.push.FirebasePushGateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's state and screens. The state lives here and is handed to the first-commit pieces
 * (navigation, maintenance, logouts, push sync) as the MutableStates they take.
 */
@Composable
fun AppRoot(
    isDarkTheme: Boolean,
    themeMode: ThemeMode,
    crashDump: String?,
    onThemeModeChange: (ThemeMode) -> Unit
) {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    val sessionStore = remember { SessionStore(context) }
    val authRepository = remember { AuthRepository() }
    val roomRepository = remember { RoomRepository() }
    val maintenanceRepository = remember { MaintenanceRepository() }
    val updateRepository = remember { UpdateRepository() }
    val pushRegistrationRepository = remember {
        PushRegistrationRepository(context.applicationContext, FirebasePushGateway(context.applicationContext))
    }
    val roomSessionViewModel: RoomSessionViewModel = viewModel(factory = RoomSessionViewModel.factory(activity.application))

    val screenRoute = rememberSaveable { mutableStateOf(Screen.Home.route) }
    val activeRoomId = rememberSaveable { mutableStateOf<String?>(null) }
    val activeRoomNameNl = rememberSaveable { mutableStateOf("") }
    val activeRoomNameEn = rememberSaveable { mutableStateOf("") }
    val maintenanceMode = remember { mutableStateOf(false) }
    val maintenanceMessage = remember { mutableStateOf("") }
    val maintenanceCheckError = remember { mutableStateOf<String?>(null) }
    val checkInProgress = remember { mutableStateOf(false) }
    val restoredSessionSnapshot = remember { mutableStateOf<SessionData?>(null) }
    val restoringSession = remember { mutableStateOf(true) }
    val logoutInProgress = remember { mutableStateOf(false) }
    val updateDialogState = remember { mutableStateOf<AppUpdateDialogState?>(null) }
    val crashDumpState = remember { mutableStateOf(crashDump) }

    val current = Screen.fromRoute(screenRoute.value)
    val effectiveSessionData = restoredSessionSnapshot.value ?: SessionData(null, null, null, null, null)
    val world = when (current) {
        Screen.Home -> worldFromCode(effectiveSessionData.world)
        is Screen.AuthLanding -> current.world
        is Screen.Lobby -> current.world
        is Screen.Room -> current.world
    }

    val checkMaintenance: suspend () -> Unit = {
        runMaintenanceCheck(
            maintenanceRepository, checkInProgress, maintenanceMode, maintenanceMessage, maintenanceCheckError,
            context, activeRoomId, activeRoomNameNl, activeRoomNameEn, screenRoute
        )
    }

    // A stored session opens the lobby without a new login.
    LaunchedEffect(Unit) {
        val stored = sessionStore.readSession()
        if (stored != null && !stored.username.isNullOrBlank() && !stored.token.isNullOrBlank()) {
            restoredSessionSnapshot.value = stored
            if (current == Screen.Home || current is Screen.AuthLanding) {
                navigate(context, screenRoute, Screen.Lobby(worldFromCode(stored.world)))
            }
        }
        restoringSession.value = false
    }
    LaunchedEffect(Unit) {
        MaintenanceSignal.events.collect(
            AppRootMaintenanceCollector(
                maintenanceMode, maintenanceMessage, maintenanceCheckError, context,
                activeRoomId, activeRoomNameNl, activeRoomNameEn, screenRoute
            )
        )
    }
    // The server is probed at start and on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { checkMaintenance() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AppRootLifecycleDisposable(lifecycleOwner, observer)
    }
    // An available update opens the dialog; UpToDate and Error show nothing.
    LaunchedEffect(Unit) {
        val result = UpdateChecker(context, updateRepository).check()
        if (result is UpdateCheckResult.UpdateAvailable) {
            updateDialogState.value = AppUpdateDialogState(remoteInfo = result.manifest)
        }
    }
    // The logged-in device is registered for push; the notification permission is asked once.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val sessionUsername = effectiveSessionData.username?.trim().orEmpty()
    val sessionToken = effectiveSessionData.token?.trim().orEmpty()
    LaunchedEffect(sessionUsername, sessionToken) {
        if (sessionUsername.isBlank() || sessionToken.isBlank()) return@LaunchedEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !pushRegistrationRepository.wasNotificationPermissionPrompted()) {
            pushRegistrationRepository.markNotificationPermissionPrompted()
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        runCatching { AppRootPushSync(pushRegistrationRepository, sessionUsername, sessionToken, effectiveSessionData)() }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        when {
            maintenanceMode.value -> MaintenanceScreen(
                world = world,
                message = maintenanceMessage.value,
                checkError = maintenanceCheckError.value,
                checkInProgress = checkInProgress.value,
                repository = maintenanceRepository,
                onCheckAgain = { scope.launch { checkMaintenance() } }
            )
            current == Screen.Home -> HomeScreen(
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
                onWorldChosen = { chosen ->
                    scope.launch {
                        if (chosen == World.NL) setWorldNl(sessionStore) else setWorldEn(sessionStore)
                        navigate(context, screenRoute, Screen.AuthLanding(chosen))
                    }
                }
            )
            current is Screen.AuthLanding -> AuthLandingScreen(
                world = current.world,
                authRepository = authRepository,
                onWorldChange = { target ->
                    scope.launch {
                        AppRootWorldUpdate(sessionStore, target)()
                        navigate(context, screenRoute, Screen.AuthLanding(target))
                    }
                },
                onLoggedIn = { session ->
                    scope.launch {
                        sessionStore.saveSession(session)
                        restoredSessionSnapshot.value = session
                        navigate(context, screenRoute, Screen.Lobby(worldFromCode(session.world ?: current.world.code)))
                    }
                }
            )
            current is Screen.Lobby -> LobbyScreen(
                world = current.world,
                session = effectiveSessionData,
                roomRepository = roomRepository,
                onJoinRoom = { roomId, nameNl, nameEn ->
                    activeRoomId.value = roomId
                    activeRoomNameNl.value = nameNl
                    activeRoomNameEn.value = nameEn
                    navigate(context, screenRoute, Screen.Room(current.world))
                },
                onLogout = {
                    if (!logoutInProgress.value) {
                        logoutInProgress.value = true
                        scope.launch {
                            logoutCurrentSession(
                                effectiveSessionData, pushRegistrationRepository, sessionStore, current, context,
                                restoredSessionSnapshot, restoringSession, activeRoomId, activeRoomNameNl,
                                activeRoomNameEn, screenRoute, logoutInProgress
                            )
                        }
                    }
                },
                onSessionInvalid = { message ->
                    if (!logoutInProgress.value) {
                        logoutInProgress.value = true
                        // On the main thread: the logout ends with a toast.
                        scope.launch(Dispatchers.Main) {
                            AppRootLogoutWithMessage(
                                effectiveSessionData, pushRegistrationRepository, sessionStore, current, message,
                                context, restoredSessionSnapshot, restoringSession, activeRoomId, activeRoomNameNl,
                                activeRoomNameEn, screenRoute, logoutInProgress
                            )()
                        }
                    }
                }
            )
            current is Screen.Room -> RoomScreen(
                world = current.world,
                session = effectiveSessionData,
                viewModel = roomSessionViewModel,
                roomId = activeRoomId.value.orEmpty(),
                roomNameNl = activeRoomNameNl.value,
                roomNameEn = activeRoomNameEn.value,
                onLeave = {
                    clearActiveRoom(context, activeRoomId, activeRoomNameNl, activeRoomNameEn)
                    navigate(context, screenRoute, Screen.Lobby(current.world))
                },
                onRequireAuth = {
                    scope.launch {
                        sessionStore.clearSession()
                        invalidateCurrentSession(
                            restoredSessionSnapshot, restoringSession, context, activeRoomId, activeRoomNameNl,
                            activeRoomNameEn, screenRoute, current.world
                        )
                    }
                },
                onLogout = {
                    if (!logoutInProgress.value) {
                        logoutInProgress.value = true
                        scope.launch {
                            roomSessionViewModel.leaveRoomByUser()
                            AppRootLogout(
                                effectiveSessionData, pushRegistrationRepository, sessionStore, current, context,
                                activeRoomId, activeRoomNameNl, activeRoomNameEn, screenRoute, logoutInProgress
                            )()
                            restoredSessionSnapshot.value = null
                        }
                    }
                }
            )
        }
        updateDialogState.value?.let { state ->
            AppUpdateDialog(state = state, dialogState = updateDialogState, updateRepository = updateRepository, world = world)
        }
        crashDumpState.value?.let { dump ->
            CrashReportDialog(crashDump = dump, world = world, onDismiss = { crashDumpState.value = null })
        }
    }
}
