/*
 * Draws the signed-in child's screens: a bottom bar with Tasks, Rewards and Profile tabs, each a
 * branch of one when over the tab state. ChildMode owns the task, notification, period and
 * status-line states, so one branch can refill a list that another branch reads. Each tab loads
 * its data through LaunchedEffect when it is opened. Button handlers run on a coroutine scope tied
 * to the composition. childDashboard turns the loaded tasks and a date into the dashboard model
 * that the Rewards tab shows.
 */
package no.renvenix.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.WeekFields
import kotlinx.coroutines.launch
import no.renvenix.mobile.api.AllowancePeriodDto
import no.renvenix.mobile.api.NotificationDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.design.RenvenixColors
import no.renvenix.mobile.design.RenvenixSpacing
import no.renvenix.mobile.model.AllowanceDashboard
import no.renvenix.mobile.model.AllowanceTask
import no.renvenix.mobile.model.RewardDisplay
import no.renvenix.mobile.model.RewardType

@Composable
internal fun ChildMode(api: RenvenixApiClient, childProfile: MutableState<ChildProfile?>, onSignOut: () -> Unit) {
    // With no child profile the composable returns at once and draws nothing.
    val profile = childProfile.value ?: return
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(ChildYouthTab.Tasks) }
    val apiMessage = remember { mutableStateOf("") }
    val familyTasks = remember { mutableStateOf(emptyList<FamilyTask>()) }
    val notifications = remember { mutableStateOf(emptyList<NotificationDto>()) }
    val periods = remember { mutableStateOf(emptyList<AllowancePeriodDto>()) }
    val items = listOf(
        NavItem(ChildYouthTab.Tasks, "Oppgaver", Icons.Default.Done),
        NavItem(ChildYouthTab.Rewards, "Belønninger", Icons.Default.Star),
        NavItem(ChildYouthTab.Profile, "Profil", Icons.Default.Face),
    )
    ModeScaffold(items, tab, "${profile.name} · ${profile.familyName}", apiMessage.value) {
        when (tab.value) {
            ChildYouthTab.Tasks -> ScreenColumn("child-tasks") {
                // LaunchedEffect(Unit) sits inside the tab's branch, so leaving the tab and coming
                // back starts the load again.
                LaunchedEffect(Unit) { assignTemplatesToChild(api, profile, familyTasks, apiMessage) }
                Title("Mine oppgaver")
                familyTasks.value.forEach { task ->
                    TaskRow(task) {
                        // The send button shows for every status except pending_approval and
                        // approved, so an in_progress, rejected or unknown task can be sent again.
                        if (task.status != "pending_approval" && task.status != "approved") {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // A task with no assignment id is sent with an empty
                                        // string. The call receives the same task, profile and
                                        // notification states that this screen draws from.
                                        recordProgress(apiMessage, api, task.assignmentId.orEmpty(), familyTasks, childProfile, notifications)
                                    }
                                },
                                modifier = Modifier.testTag("send-${task.id}"),
                            ) { Text("Send til godkjenning") }
                        }
                    }
                }
            }
            ChildYouthTab.Rewards -> Column(modifier = Modifier.fillMaxSize()) {
                LaunchedEffect(Unit) {
                    // The tasks are reloaded too, so approvals made since the Tasks tab show here.
                    assignTemplatesToChild(api, profile, familyTasks, apiMessage)
                    // Runs only after the task load returns, since both calls share one coroutine.
                    refreshChildRewards(apiMessage, api, profile.childId, periods)
                }
                // Rebuilt on every recomposition from the current task list and today's date, so
                // it follows any reload of familyTasks.
                AllowanceDashboardScreen(
                    dashboard = childDashboard(profile.name, familyTasks.value, LocalDate.now()),
                    modifier = Modifier.weight(1f),
                    showHeader = false,
                )
                Column(modifier = Modifier.padding(RenvenixSpacing.Xl.dp, RenvenixSpacing.Sm.dp)) {
                    periods.value.forEach { PeriodText(it) }
                }
            }
            ChildYouthTab.Profile -> ScreenColumn("child-profile") {
                // An avatar key that matches no option, such as the empty string a stored session
                // without one gives, falls back to the first option.
                Avatar(avatarOptions.firstOrNull { it.key == profile.avatarKey } ?: avatarOptions.first(), selected = true)
                Title(profile.name)
                Text("Familie: ${profile.familyName}", color = Color(RenvenixColors.Muted))
                // No read callback is passed, so the child sees notifications without a
                // mark-as-read button.
                Notifications(notifications.value)
                OutlinedButton(onClick = onSignOut) { Text("Logg ut") }
            }
        }
    }
}

/** The child's week, built from the child's own tasks: approved ones are the rewards that are ready. */
internal fun childDashboard(childName: String, tasks: List<FamilyTask>, today: LocalDate): AllowanceDashboard {
    // Only tasks with done set count as ready. Example: 5 tasks with 2 done give "2 belønninger
    // klare" and "3 belønninger igjen". Exactly 1 picks the singular wording, and 0 gives "0
    // belønninger klare".
    val ready = tasks.count { it.done }
    val left = tasks.size - ready
    // The week label uses ISO weeks that start on Monday, so the first days of January can carry
    // the previous year's last week number.
    return AllowanceDashboard(
        childName = childName,
        weekLabel = "Uke ${today.get(WeekFields.ISO.weekOfWeekBasedYear())}",
        earnedRewardDisplay = if (ready == 1) "1 belønning klar" else "$ready belønninger klare",
        remainingRewardDisplay = if (left == 1) "1 belønning igjen" else "$left belønninger igjen",
        completedRewardCount = ready,
        possibleRewardCount = tasks.size,
        tasks = tasks.map { task ->
            AllowanceTask(
                id = task.id,
                title = task.title,
                rewardDisplay = RewardDisplay(
                    task.reward,
                    when (task.rewardType) {
                        // The when is exhaustive over RewardInputType, so a new input type will
                        // not compile until it is mapped here.
                        RewardInputType.Money -> RewardType.Money
                        RewardInputType.ScreenTime -> RewardType.ScreenTime
                        RewardInputType.Points -> RewardType.Points
                        RewardInputType.Custom -> RewardType.Custom
                    },
                ),
                completedCount = task.registeredCount,
                requiredCount = task.requiredCount,
                status = taskStatusOf(task.status),
                colorToken = task.colorToken,
            )
        },
    )
}
