/*
 * Runs the app as a small state machine over AppMode. A saved session opens a mode at once.
 * Otherwise the user goes from role selection to adult signup and parent onboarding, or to invite
 * code, child profile setup and child onboarding. The root holds both profiles and the pending
 * invite as states it hands to each screen, and signOut resets them together with the stored
 * session and the client's token. Signup screens keep input, busy flag and error locally and
 * launch action objects on their own scope. Small layout helpers follow for both modes.
 */
package no.renvenix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.config.AppConfig
import no.renvenix.mobile.design.RenvenixColors
import no.renvenix.mobile.design.RenvenixRadius
import no.renvenix.mobile.design.RenvenixSpacing
import no.renvenix.mobile.design.TaskColorToken
import no.renvenix.mobile.session.RenvenixSessionStore
import no.renvenix.mobile.session.StoredSession

/**
 * The first option is the default in ChildProfileSetup and the fallback ChildMode uses for an
 * unknown avatar key.
 */
internal val avatarOptions = listOf(
    AvatarOption(key = "spark", label = "Gnist", icon = Icons.Default.Star, colorToken = TaskColorToken.Sun),
    AvatarOption(key = "heart", label = "Hjerte", icon = Icons.Default.Favorite, colorToken = TaskColorToken.Berry),
    AvatarOption(key = "smile", label = "Smil", icon = Icons.Default.Face, colorToken = TaskColorToken.Mint),
)

/**
 * Three steps, which Onboarding shows as "1 av 3" through "3 av 3" after a parent signs up.
 */
private val parentSteps = listOf(
    OnboardingStep(
        title = "Velkommen, forelder",
        body = "Lag oppgaver for familien og velg hva hver oppgave gir.",
        callout = "Penger, skjermtid, poeng eller noe eget.",
        colorToken = TaskColorToken.Blue,
    ),
    OnboardingStep(
        title = "Inviter barna",
        body = "Lag en invitasjonskode under Medlemmer og gi den til barnet.",
        callout = "Barnet skriver inn koden i sin egen app.",
        colorToken = TaskColorToken.Mint,
    ),
    OnboardingStep(
        title = "Godkjenn og betal",
        body = "Når barnet er ferdig, godkjenner du oppgaven og belønningen havner i potten.",
        callout = "Marker potten som utbetalt når du har betalt.",
        colorToken = TaskColorToken.Sun,
    ),
)

/**
 * Shown after a child joins and before Child mode opens.
 */
private val childSteps = listOf(
    OnboardingStep(
        title = "Hei!",
        body = "Her ser du oppgavene familien har laget til deg.",
        callout = "Trykk når du er ferdig, så får en voksen beskjed.",
        colorToken = TaskColorToken.Coral,
    ),
    OnboardingStep(
        title = "Samle belønninger",
        body = "Godkjente oppgaver fyller opp belønningene dine for uken.",
        callout = "Se alt under Belønninger.",
        colorToken = TaskColorToken.Sky,
    ),
)

/**
 * The app's root: a saved session opens Parent or Child mode at once, with its token handed to the
 * client; without one the user picks a role and signs up or joins a family.
 */
@Composable
fun RenvenixAppScreen(
    sessionStore: RenvenixSessionStore,
    api: RenvenixApiClient = remember { RenvenixApiClient() },
) {
    // Loaded once per root composition. The stored token, or null with no session, is handed to
    // the client before any mode composes and calls the server.
    val saved = remember { sessionStore.load().also { api.useSessionToken(it?.token) } }
    // The E2E flag wins over any saved session. A saved role other than "parent" or "child" falls
    // through to role selection.
    val mode = remember {
        mutableStateOf(
            when {
                AppConfig.enableE2EFlow -> AppMode.E2E
                saved?.role == "parent" -> AppMode.Parent
                saved?.role == "child" -> AppMode.Child
                else -> AppMode.RoleSelection
            },
        )
    }
    // Each profile is built only when the saved role matches, so at most one of the two is
    // non-null at start.
    val adultProfile = remember { mutableStateOf(saved?.takeIf { it.role == "parent" }?.toAdultProfile()) }
    val childProfile = remember { mutableStateOf(saved?.takeIf { it.role == "child" }?.toChildProfile()) }
    // Written by ChildInviteEntry's lookup and read by ChildProfileSetup, which is how the found
    // invite passes from one screen to the next.
    val pendingInvite = remember { mutableStateOf<PendingChildInvite?>(null) }

    // Clears the store and the token first. Nulling the profiles then makes ParentMode or
    // ChildMode draw nothing, and the mode finally returns to role selection.
    val signOut = {
        sessionStore.clear()
        api.useSessionToken(null)
        adultProfile.value = null
        childProfile.value = null
        pendingInvite.value = null
        mode.value = AppMode.RoleSelection
    }

    when (mode.value) {
        AppMode.RoleSelection -> RoleSelection { role ->
            mode.value = if (role == OnboardingRole.Adult) AppMode.AdultSignup else AppMode.ChildInviteEntry
        }
        AppMode.AdultSignup -> AdultSignup(api) { profile ->
            adultProfile.value = profile
            // The profile state set here is the one ParentMode reads once onboarding finishes.
            sessionStore.saveAdultSession(profile)
            mode.value = AppMode.ParentOnboarding
        }
        AppMode.ParentOnboarding -> Onboarding(parentSteps) { mode.value = AppMode.Parent }
        AppMode.ChildInviteEntry -> ChildInviteEntry(api, pendingInvite) { mode.value = AppMode.ChildProfileSetup }
        // requireNotNull holds because the Fortsett button that leads here appears only once
        // pendingInvite has a value. Reaching this mode without one would throw.
        AppMode.ChildProfileSetup -> ChildProfileSetup(api, requireNotNull(pendingInvite.value)) { profile ->
            childProfile.value = profile
            // Stored with role "child", the role the startup check maps to Child mode, so a
            // restart opens Child mode directly.
            sessionStore.save(profile.toStoredSession())
            mode.value = AppMode.ChildOnboarding
        }
        AppMode.ChildOnboarding -> Onboarding(childSteps) { mode.value = AppMode.Child }
        AppMode.Parent -> ParentMode(api, adultProfile, sessionStore, signOut)
        AppMode.Child -> ChildMode(api, childProfile, signOut)
        AppMode.E2E -> E2ERoleFlowScreen(api)
    }
}

/**
 * A missing email becomes an empty string. The invite code stays nullable, so Members shows no
 * code until one is made.
 */
private fun StoredSession.toAdultProfile() = AdultProfile(
    userId = userId,
    familyId = familyId,
    name = displayName,
    familyName = familyName,
    email = email.orEmpty(),
    inviteCode = inviteCode,
    preferredLanguage = preferredLanguage,
    currencyCode = currencyCode,
    token = token,
)

/**
 * A missing child id or avatar key becomes an empty string, and an empty avatar key falls back to
 * the first avatar in ChildMode.
 */
private fun StoredSession.toChildProfile() = ChildProfile(
    userId = userId,
    childId = childId.orEmpty(),
    familyId = familyId,
    name = displayName,
    familyName = familyName,
    avatarKey = avatarKey.orEmpty(),
    token = token,
)

/**
 * A child session always stores no email, language nb-NO and currency NOK.
 */
private fun ChildProfile.toStoredSession() = StoredSession(
    role = "child",
    userId = userId,
    displayName = name,
    familyId = familyId,
    childId = childId,
    familyName = familyName,
    email = null,
    avatarKey = avatarKey,
    preferredLanguage = "nb-NO",
    currencyCode = "NOK",
    token = token,
)

@Composable
private fun RoleSelection(onChoose: (OnboardingRole) -> Unit) {
    ScreenColumn("role-selection") {
        Title("Velkommen til Renvenix")
        Text("Hvem bruker appen?", color = Color(RenvenixColors.Muted))
        // Any role other than Adult gets the child wording.
        OnboardingRole.entries.forEach { role ->
            Button(onClick = { onChoose(role) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (role == OnboardingRole.Adult) "Jeg er voksen" else "Jeg er barn eller ungdom")
            }
        }
    }
}

@Composable
private fun AdultSignup(api: RenvenixApiClient, onComplete: (AdultProfile) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val familyName = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Built anew on each recomposition with the current states. Among them are busy and error,
    // which this screen itself sets only at the start of a tap.
    val register = AdultSignupRegisterAction(api, name, email, familyName, onComplete, busy, error)
    ScreenColumn("adult-signup") {
        Title("Opprett familie")
        Field("Ditt navn", name)
        Field("E-post", email)
        Field("Familienavn", familyName)
        BusyOrError(busy.value, error.value)
        // The tap marks busy and clears the error before launching. The button is disabled at
        // once, so a second tap cannot start another registration while busy stays true.
        Button(
            onClick = {
                busy.value = true
                error.value = ""
                scope.launch { register() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Opprett familie")
        }
    }
}

@Composable
private fun Onboarding(steps: List<OnboardingStep>, onFinish: () -> Unit) {
    val index = remember { mutableStateOf(0) }
    // steps must not be empty, since the first step is read at index 0 without a check.
    val step = steps[index.value]
    ScreenColumn("onboarding") {
        Text("${index.value + 1} av ${steps.size}", color = Color(RenvenixColors.Muted))
        Title(step.title)
        Text(step.body, color = Color(RenvenixColors.Ink))
        Text(
            step.callout,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(RenvenixRadius.Card.dp))
                .background(Color(step.colorToken.soft))
                .padding(RenvenixSpacing.Lg.dp),
            color = Color(RenvenixColors.Ink),
            fontWeight = FontWeight.Bold,
        )
        val last = index.value == steps.lastIndex
        // The last step calls onFinish instead of incrementing, so index never passes lastIndex.
        // Example: with three steps, taps at index 0 and 1 show "Neste" and move on, and at index
        // 2 the button reads "Kom i gang" and finishes.
        Button(onClick = { if (last) onFinish() else index.value++ }, modifier = Modifier.fillMaxWidth()) {
            Text(if (last) "Kom i gang" else "Neste")
        }
    }
}

@Composable
private fun ChildInviteEntry(api: RenvenixApiClient, preview: MutableState<PendingChildInvite?>, onContinue: () -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    ScreenColumn("child-invite-entry") {
        Title("Bli med i familien")
        Field("Invitasjonskode", code)
        BusyOrError(busy.value, error.value)
        // Uses the same busy-and-clear pattern as signup. The lookup is built at tap time with the
        // normalized code, for example " ab12 " becomes "AB12".
        Button(
            onClick = {
                busy.value = true
                error.value = null
                // Codes are upper case; a code typed in lower case or with spaces still matches.
                val lookup = ChildInviteEntryPreviewAction(api, code.value.trim().uppercase(), preview, busy, error)
                scope.launch { lookup() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Finn familien")
        }
        // Fortsett appears only once a lookup has filled preview, which is what keeps
        // requireNotNull in the root from failing.
        preview.value?.let { invite ->
            Text("Familie: ${invite.familyName}", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("invite-family"))
            Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
                Text("Fortsett")
            }
        }
    }
}

@Composable
private fun ChildProfileSetup(api: RenvenixApiClient, invite: PendingChildInvite, onComplete: (ChildProfile) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    // Starts on the first avatar, so a child who taps none still sends a key from avatarOptions.
    val avatarKey = remember { mutableStateOf(avatarOptions.first().key) }
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val setup = ChildProfileSetupAction(api, invite, name, avatarKey, pin, onComplete, busy, error)
    ScreenColumn("child-profile-setup") {
        Title("Lag profilen din")
        Text("Familie: ${invite.familyName}", color = Color(RenvenixColors.Muted))
        Field("Ditt navn", name)
        Row(horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp)) {
            avatarOptions.forEach { option ->
                Avatar(
                    option,
                    selected = option.key == avatarKey.value,
                    modifier = Modifier.clickable { avatarKey.value = option.key },
                )
            }
        }
        // The PIN is masked on screen but kept as plain text in the state.
        Field("PIN-kode", pin, secret = true)
        BusyOrError(busy.value, error.value)
        Button(
            onClick = {
                busy.value = true
                error.value = null
                scope.launch { setup() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Bli med")
        }
    }
}

@Composable
internal fun Avatar(option: AvatarOption, selected: Boolean, modifier: Modifier = Modifier) {
    // A selected avatar gets the base colour as background with strongText icon and label. An
    // unselected one gets the soft background, a base-tinted icon and an Ink label.
    Column(
        modifier = modifier
            .size(72.dp)
            .clip(RoundedCornerShape(RenvenixRadius.Card.dp))
            .background(Color(if (selected) option.colorToken.base else option.colorToken.soft))
            .testTag("avatar-${option.key}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(option.icon, contentDescription = null, tint = Color(if (selected) option.colorToken.strongText else option.colorToken.base))
        Text(option.label, color = Color(if (selected) option.colorToken.strongText else RenvenixColors.Ink))
    }
}

@Composable
internal fun ScreenColumn(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content. The tag lets
    // tests find each screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(RenvenixColors.Paper))
            .verticalScroll(rememberScrollState())
            .padding(RenvenixSpacing.Xl.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp),
        content = content,
    )
}

@Composable
internal fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = Color(RenvenixColors.Ink))
}

@Composable
internal fun Field(label: String, state: MutableState<String>, secret: Boolean = false) {
    // The test tag is built from the label, for example field-Tittel, so two fields with the same
    // label on one screen share a tag.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag("field-$label"),
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun BusyOrError(busy: Boolean, error: String?) {
    // Spinner and error can show together. Null and blank errors are both hidden, so AdultSignup's
    // empty string and the other screens' null mean the same.
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.testTag("loading"))
    }
    if (!error.isNullOrBlank()) {
        Text(error, color = Color(RenvenixColors.Rejected), fontWeight = FontWeight.Bold, modifier = Modifier.testTag("error"))
    }
}

/** A white card with the dashboard's border, for one row of a list. */
@Composable
internal fun ItemCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds the fill's corners, and the border draws the same
    // rounded shape itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RenvenixRadius.Card.dp))
            .background(Color(RenvenixColors.PaperRaised))
            .border(1.dp, Color(RenvenixColors.Line), RoundedCornerShape(RenvenixRadius.Card.dp))
            .padding(RenvenixSpacing.Lg.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp),
        content = content,
    )
}
