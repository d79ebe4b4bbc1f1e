/*
 * Renders a read-only, scrollable allowance overview from one AllowanceDashboard value: an
 * optional header, a summary panel of earned rewards and a card for each task. The public screen
 * passes the dashboard down to private composables that each read only their own fields. The
 * summary panel and every task card show progress through the shared ProgressBlocks row. Extension
 * properties at the end map status and reward enums to the Norwegian text and colours the cards
 * show. Test tags on the screen, summary, earned amount, cards and progress rows give UI tests
 * stable handles.
 */
package no.renvenix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.renvenix.mobile.design.RenvenixColors
import no.renvenix.mobile.design.RenvenixRadius
import no.renvenix.mobile.design.RenvenixSpacing
import no.renvenix.mobile.design.TaskColorToken
import no.renvenix.mobile.model.AllowanceDashboard
import no.renvenix.mobile.model.AllowanceTask
import no.renvenix.mobile.model.RewardType
import no.renvenix.mobile.model.TaskStatus

/**
 * Stateless entry point: all content comes from the dashboard argument, so the screen only changes
 * when the caller passes a new value. The caller's modifier is applied first, before this screen's
 * own sizing and background.
 */
@Composable
fun AllowanceDashboardScreen(
    dashboard: AllowanceDashboard,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
) {
    // Modifier order matters here: the background is drawn before verticalScroll, so it fills the
    // whole viewport and does not scroll. Padding comes after the scroll, so the inset scrolls
    // along with the content instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(RenvenixColors.Paper))
            .verticalScroll(rememberScrollState())
            .padding(RenvenixSpacing.Xl.dp)
            .testTag("allowance-dashboard"),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Lg.dp),
    ) {
        // When false, the summary panel becomes the first item in the column. The spacedBy spacing
        // still separates the rest.
        if (showHeader) {
            Header(dashboard)
        }
        AllowanceSummary(dashboard)
        Text(
            text = "Oppgaver",
            style = MaterialTheme.typography.titleLarge,
            color = Color(RenvenixColors.Ink),
            fontWeight = FontWeight.ExtraBold,
        )
        // Tasks are drawn in list order inside a plain Column, not a lazy list, so every card is
        // composed at once. An empty list leaves only the section title under the summary.
        dashboard.tasks.forEach { task ->
            TaskCard(task)
        }
    }
}

@Composable
private fun Header(dashboard: AllowanceDashboard) {
    Column(verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp)) {
        Text(
            text = "Renvenix",
            modifier = Modifier.testTag("screen-title"),
            fontSize = 32.sp,
            lineHeight = 36.sp,
            color = Color(RenvenixColors.Ink),
            fontWeight = FontWeight.ExtraBold,
        )
        // The child name and week label are joined with a middle dot. Both are shown as they are,
        // without checks or fallbacks.
        Text(
            text = "${dashboard.childName} · ${dashboard.weekLabel}",
            color = Color(RenvenixColors.Muted),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun AllowanceSummary(dashboard: AllowanceDashboard) {
    // Clip, background and border use the same rounded shape, so the fill and outline line up. The
    // padding comes after the border, so the content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RenvenixRadius.Panel.dp))
            .background(Color(RenvenixColors.PaperRaised))
            .border(1.dp, Color(RenvenixColors.Line), RoundedCornerShape(RenvenixRadius.Panel.dp))
            .padding(RenvenixSpacing.Xxl.dp)
            .testTag("allowance-summary"),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp),
    ) {
        Text(
            text = "Belønninger denne uken",
            color = Color(RenvenixColors.Muted),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = dashboard.earnedRewardDisplay,
            modifier = Modifier.testTag("earned-amount"),
            fontSize = 32.sp,
            lineHeight = 36.sp,
            color = Color(RenvenixColors.Ink),
            fontWeight = FontWeight.ExtraBold,
        )
        // Reward progress always uses the Coral token, whatever colour the tasks use. The block
        // count is capped as in every ProgressBlocks row.
        ProgressBlocks(
            completed = dashboard.completedRewardCount,
            required = dashboard.possibleRewardCount,
            colorToken = TaskColorToken.Coral,
        )
        Text(
            text = dashboard.remainingRewardDisplay,
            color = Color(RenvenixColors.Muted),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun TaskCard(task: AllowanceTask) {
    // The card's test tag includes task.id, so the tags stay unique only as long as task ids are
    // unique within the dashboard.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RenvenixRadius.Card.dp))
            .background(Color(RenvenixColors.PaperRaised))
            .border(1.dp, Color(RenvenixColors.Line), RoundedCornerShape(RenvenixRadius.Card.dp))
            .padding(RenvenixSpacing.Lg.dp)
            .testTag("task-card-${task.id}"),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows the title's first character, uppercased in TaskIcon. An empty title
            // gives an empty label, so the coloured square has no text.
            TaskIcon(colorToken = task.colorToken, label = task.title.take(1))
            // weight(1f) gives this column all the width left in the row, so the reward column
            // keeps its natural width at the right edge. Long titles wrap to two lines and end in
            // an ellipsis instead of pushing it aside.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = task.title,
                    color = Color(RenvenixColors.Ink),
                    fontSize = 18.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = task.status.label,
                    color = task.status.color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                Text(
                    text = task.rewardDisplay.value,
                    color = Color(RenvenixColors.Ink),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = task.rewardDisplay.type.label,
                    color = Color(RenvenixColors.Muted),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The card's progress row uses the task's own colour token and is tagged with the same id
        // as its card.
        ProgressBlocks(
            completed = task.completedCount,
            required = task.requiredCount,
            colorToken = task.colorToken,
            modifier = Modifier.testTag("task-progress-${task.id}"),
        )
    }
}

@Composable
private fun TaskIcon(colorToken: TaskColorToken, label: String) {
    // Fixed 44dp square: the soft shade of the token fills the background and the base shade
    // colours the letter.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(RenvenixRadius.Small.dp))
            .background(Color(colorToken.soft)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label.uppercase(),
            color = Color(colorToken.base),
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Draws one equal-width block per required completion, filling the first `completed` blocks. For
 * example, required 3 and completed 2 gives three blocks, the first two in base colour. Required 0
 * gives one soft block. Required 12 and completed 10 gives eight blocks, all filled, because the
 * count is capped. A completed count above the block count fills every block, and zero or a
 * negative count fills none.
 */
@Composable
private fun ProgressBlocks(
    completed: Int,
    required: Int,
    colorToken: TaskColorToken,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(RenvenixSpacing.Sm.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always at least one block, never more than eight.
        val blockCount = required.coerceAtLeast(1).coerceAtMost(8)
        repeat(blockCount) { index ->
            val isComplete = index < completed
            // Each Spacer takes an equal share of the width through weight(1f). Filled blocks get
            // a transparent border and empty ones the Line colour, so both kinds keep the same
            // size.
            Spacer(
                modifier = Modifier
                    .weight(1f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(RenvenixRadius.Small.dp))
                    .background(if (isComplete) Color(colorToken.base) else Color(colorToken.soft))
                    .border(
                        width = 1.dp,
                        color = if (isComplete) Color.Transparent else Color(RenvenixColors.Line),
                        shape = RoundedCornerShape(RenvenixRadius.Small.dp),
                    ),
            )
        }
    }
}

/**
 * The when has no else branch, so it must cover every TaskStatus value. Adding a status will not
 * compile until it has a label here and a colour below.
 */
internal val TaskStatus.label: String
    get() = when (this) {
        TaskStatus.Empty -> "Ikke startet"
        TaskStatus.Registered -> "Registrert"
        TaskStatus.Pending -> "Venter på godkjenning"
        TaskStatus.Approved -> "Godkjent"
        TaskStatus.Rejected -> "Avvist"
    }

/**
 * Gives the text colour for the status line under a task title, paired case by case with label
 * above.
 */
internal val TaskStatus.color: Color
    get() = when (this) {
        TaskStatus.Empty -> Color(RenvenixColors.Muted)
        TaskStatus.Registered -> Color(RenvenixColors.Blue)
        TaskStatus.Pending -> Color(RenvenixColors.Pending)
        TaskStatus.Approved -> Color(RenvenixColors.Approved)
        TaskStatus.Rejected -> Color(RenvenixColors.Rejected)
    }

/**
 * Private to this screen. The type label appears under the reward value on each task card, and
 * like the status mappings it must list every RewardType value.
 */
private val RewardType.label: String
    get() = when (this) {
        RewardType.Money -> "Penger"
        RewardType.ScreenTime -> "Skjermtid"
        RewardType.Points -> "Poeng"
        RewardType.Gift -> "Gave"
        RewardType.Experience -> "Opplevelse"
        RewardType.Custom -> "Egen"
    }
