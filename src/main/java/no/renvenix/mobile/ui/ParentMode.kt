/*
 * Draws the parent's screens: five tabs under ModeScaffold for notifications, task creation,
 * approvals, members with their allowance pots, and settings. ParentMode owns every list and the
 * single status line. It passes them as MutableState to the tab composables and to the suspend
 * actions they launch, so one action can write several lists. Each tab loads when opened through
 * LaunchedEffect, and taps run on a composition-scoped coroutine. The lower half holds pieces that
 * ChildMode shares: the scaffold, task rows, notifications, period text and the status-string
 * mapping.
 */
package no.renvenix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.renvenix.mobile.api.AllowancePeriodDto
import no.renvenix.mobile.api.ChildDto
import no.renvenix.mobile.api.NotificationDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.design.RenvenixColors
import no.renvenix.mobile.design.RenvenixRadius
import no.renvenix.mobile.design.RenvenixSpacing
import no.renvenix.mobile.design.TaskColorToken
import no.renvenix.mobile.model.TaskStatus
import no.renvenix.mobile.session.RenvenixSessionStore

// Ids are the suggestion keys the server knows.
private val taskSuggestionList = listOf(
    TaskSuggestion(
        id = "clean_room",
        title = "Rydde rommet",
        body = "Klær på plass, seng redd og gulvet fritt.",
        reward = "20 kr",
        colorToken = TaskColorToken.Sun,
    ),
    TaskSuggestion(
        id = "dishwasher",
        title = "Tømme oppvaskmaskin",
        body = "Alt rent inn i skapene.",
        reward = "40 kr",
        colorToken = TaskColorToken.Blue,
    ),
    TaskSuggestion(
        id = "dog_walk",
        title = "Gå tur med hunden",
        body = "En runde i nabolaget.",
        reward = "30 min",
        colorToken = TaskColorToken.Mint,
    ),
)

@Composable
internal fun ParentMode(
    api: RenvenixApiClient,
    adultProfile: MutableState<AdultProfile?>,
    sessionStore: RenvenixSessionStore,
    onSignOut: () -> Unit,
) {
    // Without a parent profile nothing is drawn. Reading adultProfile.value here also recomposes
    // the mode when an action stores a new profile, such as one with a fresh invite code.
    val profile = adultProfile.value ?: return
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(AdultTab.Home) }
    // One status line that every action writes.
    val apiMessage = remember { mutableStateOf("") }
    val notifications = remember { mutableStateOf(emptyList<NotificationDto>()) }
    val familyChildren = remember { mutableStateOf(emptyList<ChildDto>()) }
    val familyTasks = remember { mutableStateOf(emptyList<FamilyTask>()) }
    // Its size drives the Approvals tab badge, which ModeScaffold shows only when the count is
    // above zero.
    val pendingApprovals = remember { mutableStateOf(emptyList<FamilyTask>()) }
    // Starts as the fixed suggestion list. addSuggestion receives this state, so it can change the
    // list that is shown.
    val taskSuggestions = remember { mutableStateOf(taskSuggestionList) }
    // Rebuilt on every recomposition, so the badge count follows pendingApprovals as soon as it
    // changes.
    val items = listOf(
        NavItem(AdultTab.Home, "Hjem", Icons.Default.Home),
        NavItem(AdultTab.Tasks, "Oppgaver", Icons.Default.Create),
        NavItem(AdultTab.Approvals, "Godkjenning", Icons.Default.CheckCircle, badgeCount = pendingApprovals.value.size),
        NavItem(AdultTab.Members, "Medlemmer", Icons.Default.Person),
        NavItem(AdultTab.More, "Mer", Icons.Default.MoreVert),
    )
    ModeScaffold(items, tab, "${profile.name} · ${profile.familyName}", apiMessage.value) {
        when (tab.value) {
            AdultTab.Home -> ScreenColumn("parent-home") {
                LaunchedEffect(Unit) { refreshNotifications(apiMessage, api, profile, notifications) }
                Title(profile.familyName)
                // Passing a read callback is what makes Notifications offer "Marker som lest" on
                // unread items.
                Notifications(notifications.value) { notification ->
                    scope.launch { markNotificationRead(apiMessage, api, notification.id, notifications) }
                }
            }
            // The form fields live inside ParentTasks, so they reset whenever the Tasks tab is
            // left. The lists stay here and survive.
            AdultTab.Tasks -> ParentTasks(api, profile, apiMessage, familyChildren, familyTasks, taskSuggestions)
            AdultTab.Approvals -> ScreenColumn("parent-approvals") {
                // Reloads on every visit to the tab and is given both the approval list and the
                // notifications.
                LaunchedEffect(Unit) { loadApprovals(apiMessage, api, profile, pendingApprovals, notifications) }
                Title("Godkjenning")
                pendingApprovals.value.forEach { task ->
                    val assignmentId = task.assignmentId.orEmpty()
                    TaskRow(task) {
                        Row(horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp)) {
                            Button(onClick = {
                                scope.launch {
                                    // Approve and reject receive the same set of states, so either
                                    // can write the pending list, the task list, the profile and
                                    // the notifications.
                                    approveAssignment(apiMessage, api, assignmentId, pendingApprovals, familyTasks, adultProfile, notifications)
                                }
                            }) { Text("Godkjenn") }
                            OutlinedButton(onClick = {
                                scope.launch {
                                    rejectAssignment(apiMessage, api, assignmentId, pendingApprovals, familyTasks, adultProfile, notifications)
                                }
                            }) { Text("Avvis") }
                        }
                    }
                }
            }
            AdultTab.Members -> ScreenColumn("parent-members") {
                LaunchedEffect(Unit) {
                    // On success the children list is replaced. On failure the old list stays and
                    // only the status line changes.
                    runCatching { api.getFamilyChildren(profile.familyId) }
                        .onSuccess { familyChildren.value = it }
                        .onFailure { apiMessage.value = "Klarte ikke å hente familiemedlemmer akkurat nå." }
                }
                Title("Medlemmer")
                // Receives the profile state and the session store, so a new code can reach the
                // profile this screen reads at the top.
                Button(onClick = { scope.launch { createChildInviteCode(api, profile, apiMessage, adultProfile, sessionStore) } }) {
                    Text("Lag invitasjonskode")
                }
                // Shown only when the profile holds a code.
                profile.inviteCode?.let {
                    Text("Invitasjonskode: $it", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("invite-code"))
                }
                // Each child gets its own ChildPot with its own period state and its own load.
                familyChildren.value.forEach { child -> ChildPot(api, child, apiMessage) }
            }
            AdultTab.More -> ScreenColumn("parent-more") {
                // Seeded once from the profile. Edits stay local until saved, and a later profile
                // change does not reset these fields while the tab is open.
                val currency = remember { mutableStateOf(profile.currencyCode) }
                val language = remember { mutableStateOf(profile.preferredLanguage) }
                Title("Innstillinger")
                Text("E-post: ${profile.email}", color = Color(RenvenixColors.Muted))
                Field("Valuta", currency)
                Field("Språk", language)
                Button(onClick = {
                    scope.launch {
                        // Both values are trimmed before they are sent, so " NOK " goes out as
                        // "NOK".
                        updateFamilySettings(apiMessage, api, profile, currency.value.trim(), language.value.trim(), adultProfile, sessionStore)
                    }
                }) { Text("Lagre innstillinger") }
                OutlinedButton(onClick = onSignOut) { Text("Logg ut") }
            }
        }
    }
}

@Composable
private fun ParentTasks(
    api: RenvenixApiClient,
    profile: AdultProfile,
    apiMessage: MutableState<String>,
    familyChildren: MutableState<List<ChildDto>>,
    familyTasks: MutableState<List<FamilyTask>>,
    taskSuggestions: MutableState<List<TaskSuggestion>>,
) {
    // The form's state is owned here rather than by ParentMode, so it lasts only while the Tasks
    // tab is shown.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val rewardType = remember { mutableStateOf(RewardInputType.Money) }
    val rewardValue = remember { mutableStateOf("") }
    val colorToken = remember { mutableStateOf(TaskColorToken.Blue) }
    // Starts at "1". At submit, a blank or non-numeric count also becomes 1.
    val requiredCount = remember { mutableStateOf("1") }
    ScreenColumn("parent-tasks") {
        Title("Oppgaver")
        // The task list is read-only here, and its rows get no extra buttons.
        familyTasks.value.forEach { TaskRow(it) }
        Subtitle("Ny oppgave")
        Field("Tittel", title)
        Row(horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp)) {
            RewardInputType.entries.forEach { type ->
                FilterChip(selected = rewardType.value == type, onClick = { rewardType.value = type }, label = { Text(type.label) })
            }
        }
        // The one field the chosen reward type needs.
        val valueLabel = when (rewardType.value) {
            RewardInputType.Money -> "Beløp (kr)"
            RewardInputType.ScreenTime -> "Minutter"
            RewardInputType.Points -> "Poeng"
            RewardInputType.Custom -> "Belønning"
        }
        // One field serves every reward type. Its label, and so its test tag, changes with the
        // chosen type, for example field-Minutter for screen time.
        Field(valueLabel, rewardValue)
        Row(horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp)) {
            // One swatch per TaskColorToken. The chosen one gets an Ink border and the others a
            // border in their own soft shade, and a tap selects the token.
            TaskColorToken.entries.forEach { token ->
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(RenvenixRadius.Small.dp))
                        .background(Color(token.base))
                        .border(3.dp, Color(if (token == colorToken.value) RenvenixColors.Ink else token.soft), RoundedCornerShape(RenvenixRadius.Small.dp))
                        .clickable { colorToken.value = token }
                        .testTag("color-${token.getApiToken()}"),
                )
            }
        }
        Field("Antall ganger", requiredCount)
        // The typed value is parsed by the chosen type, and the other reward fields stay null.
        // Example: Money with "25" gives rewardAmountMinor 2500 and reward "25", while Points with
        // "25" gives rewardPoints 25. Money with "12,5" does not parse, so rewardAmountMinor is
        // null. The id is empty, and the fields keep their text after submit.
        Button(onClick = {
            val type = rewardType.value
            val value = rewardValue.value.trim()
            val task = FamilyTask(
                id = "",
                title = title.value.trim(),
                reward = value,
                colorToken = colorToken.value,
                rewardType = type,
                // Kroner are sent as minor units (øre).
                rewardAmountMinor = value.toLongOrNull()?.times(100)?.takeIf { type == RewardInputType.Money },
                rewardScreenTimeMinutes = value.toIntOrNull()?.takeIf { type == RewardInputType.ScreenTime },
                rewardPoints = value.toIntOrNull()?.takeIf { type == RewardInputType.Points },
                rewardLabel = value.takeIf { type == RewardInputType.Custom },
                requiredCount = requiredCount.value.trim().toIntOrNull() ?: 1,
            )
            scope.launch { addFamilyTask(api, profile, task, apiMessage, familyChildren, familyTasks) }
        }) { Text("Legg til oppgave") }
        Subtitle("Forslag")
        // Each card posts its suggestion through addSuggestion, together with the children, task
        // and suggestion states.
        taskSuggestions.value.forEach { suggestion ->
            ItemCard("suggestion-${suggestion.id}") {
                Text(suggestion.title, fontWeight = FontWeight.ExtraBold, color = Color(suggestion.colorToken.base))
                Text("${suggestion.body} ${suggestion.reward}", color = Color(RenvenixColors.Ink))
                Button(onClick = {
                    scope.launch { addSuggestion(apiMessage, api, profile, suggestion, familyChildren, familyTasks, taskSuggestions) }
                }) { Text("Bruk forslaget") }
            }
        }
    }
}

/** One child's pot: its allowance periods, each unpaid one with a button that marks it paid. */
@Composable
private fun ChildPot(api: RenvenixApiClient, child: ChildDto, apiMessage: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val periods = remember { mutableStateOf(emptyList<AllowancePeriodDto>()) }
    // Keyed on child.id, so the periods reload when this slot shows a different child, not on
    // every recomposition.
    LaunchedEffect(child.id) { refreshAllowancePeriods(apiMessage, api, child.id, periods) }
    ItemCard("member-${child.id}") {
        Text(child.displayName, fontWeight = FontWeight.ExtraBold, color = Color(RenvenixColors.Ink))
        periods.value.forEach { period ->
            PeriodText(period)
            // Any status other than "paid" gets the button, including statuses the code does not
            // name.
            if (period.status != "paid") {
                Button(onClick = { scope.launch { markAllowancePaid(apiMessage, api, period.id, periods) } }) {
                    Text("Marker utbetalt")
                }
            }
        }
    }
}

@Composable
internal fun PeriodText(period: AllowancePeriodDto) {
    // The currency code NOK is shown as "kr", and any other code is shown as it stands.
    val unit = if (period.currencyCode == "NOK") "kr" else period.currencyCode
    // Minor units are divided by 100 for display. An unpaid NOK pot of 12300 reads "Pott: 123 kr ·
    // ikke utbetalt". Once paid, the paid amount follows "utbetalt" in the same way.
    Text(
        "Pott: ${period.totalAmountMinor / 100} $unit · " +
            if (period.status == "paid") "utbetalt ${period.paidAmountMinor / 100} $unit" else "ikke utbetalt",
        modifier = Modifier.testTag("period-${period.id}"),
        color = Color(if (period.status == "paid") RenvenixColors.Paid else RenvenixColors.Ink),
    )
}

/** Bottom bar of tabs over the open tab's content, with the mode's header and status line on top. */
@Composable
internal fun <T> ModeScaffold(
    items: List<NavItem<T>>,
    tab: MutableState<T>,
    header: String,
    apiMessage: String,
    content: @Composable () -> Unit,
) {
    // Header and status line sit above a weighted box, so the tab content takes all the height
    // left between them and the navigation bar.
    Column(modifier = Modifier.fillMaxSize().background(Color(RenvenixColors.Paper))) {
        Text(header, modifier = Modifier.padding(RenvenixSpacing.Xl.dp, RenvenixSpacing.Md.dp), fontWeight = FontWeight.Bold, color = Color(RenvenixColors.Muted))
        // A blank message hides the line, so writing an empty string to apiMessage clears it.
        if (apiMessage.isNotBlank()) {
            Text(apiMessage, modifier = Modifier.padding(horizontal = RenvenixSpacing.Xl.dp).testTag("api-message"), color = Color(RenvenixColors.Ink))
        }
        Box(modifier = Modifier.weight(1f)) {
            content()
        }
        NavigationBar {
            // An item is selected when its tab equals the shared tab state. A tap writes that
            // state, which the caller's when reads to switch content.
            items.forEach { item ->
                NavigationBarItem(
                    selected = tab.value == item.tab,
                    onClick = { tab.value = item.tab },
                    icon = {
                        BadgedBox(badge = {
                            if (item.badgeCount > 0) {
                                // For enum tabs the tag holds the entry name, for example
                                // badge-Approvals.
                                Badge { Text("${item.badgeCount}", modifier = Modifier.testTag("badge-${item.tab}")) }
                            }
                        }) {
                            // The label below the icon names the tab, so the icon gets no content
                            // description.
                            Icon(item.icon, contentDescription = null)
                        }
                    },
                    label = { Text(item.label) },
                    modifier = Modifier.testTag("tab-${item.tab}"),
                )
            }
        }
    }
}

/** A task with its reward, status and progress; extra holds the buttons that act on it. */
@Composable
internal fun TaskRow(task: FamilyTask, extra: @Composable () -> Unit = {}) {
    ItemCard("task-${task.id}") {
        Row {
            Text(task.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, color = Color(task.colorToken.base))
            Text(task.reward, fontWeight = FontWeight.ExtraBold, color = Color(RenvenixColors.Ink))
        }
        // Unknown status strings fall to TaskStatus.Empty through taskStatusOf.
        val status = taskStatusOf(task.status)
        // Example: a task with 1 of 3 registrations shows its status label followed by "· 1 av 3".
        Text("${status.label} · ${task.registeredCount} av ${task.requiredCount}", color = status.color)
        extra()
    }
}

@Composable
internal fun Notifications(notifications: List<NotificationDto>, onRead: ((NotificationDto) -> Unit)? = null) {
    Subtitle("Varsler")
    // With an empty list, only the placeholder line appears under the heading.
    if (notifications.isEmpty()) {
        Text("Ingen varsler ennå.", color = Color(RenvenixColors.Muted))
    }
    notifications.forEach { notification ->
        ItemCard("notification-${notification.id}") {
            // Unread titles are extra bold, and read ones are normal weight.
            Text(notification.title, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.ExtraBold)
            Text(notification.body, color = Color(RenvenixColors.Muted))
            // The button needs both a callback and an unread item, and ChildMode passes no
            // callback.
            if (onRead != null && !notification.isRead) {
                OutlinedButton(onClick = { onRead(notification) }) { Text("Marker som lest") }
            }
        }
    }
}

@Composable
internal fun Subtitle(text: String) {
    Text(text, fontWeight = FontWeight.ExtraBold, color = Color(RenvenixColors.Ink))
}

/**
 * Anything other than the four named strings, including an empty string, becomes TaskStatus.Empty.
 * TaskRow and childDashboard both go through here, so a new server status needs its own branch to
 * show as anything but empty.
 */
internal fun taskStatusOf(status: String) = when (status) {
    "in_progress" -> TaskStatus.Registered
    "pending_approval" -> TaskStatus.Pending
    "approved" -> TaskStatus.Approved
    "rejected" -> TaskStatus.Rejected
    else -> TaskStatus.Empty
}
