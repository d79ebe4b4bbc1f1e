/*
 * Builds fixed sample dashboard data with Norwegian display text. Its tasks cover every RewardType
 * except Custom and every TaskStatus except Rejected, and every TaskColorToken except Sky.
 */
package no.renvenix.mobile.model

import no.renvenix.mobile.design.TaskColorToken

/**
 * Builds a fresh dashboard from literals on each call. The summary fields are written by hand and
 * not derived from tasks. completedRewardCount 2 matches the two Approved tasks whose
 * completedCount equals requiredCount (2 of 2 and 1 of 1), and possibleRewardCount 5 matches the
 * five tasks. Nothing checks this, so changing the task list means updating both counts and both
 * display strings by hand.
 */
fun sampleAllowanceDashboard(): AllowanceDashboard =
    AllowanceDashboard(
        childName = "Maja",
        weekLabel = "Uke 19",
        earnedRewardDisplay = "2 belønninger klare",
        remainingRewardDisplay = "3 belønninger igjen",
        completedRewardCount = 2,
        possibleRewardCount = 5,
        tasks =
            listOf(
                AllowanceTask(
                    id = "dishwasher",
                    title = "Tømme oppvaskmaskin",
                    rewardDisplay = RewardDisplay("40 kr", RewardType.Money),
                    completedCount = 3,
                    requiredCount = 4,
                    status = TaskStatus.Pending,
                    colorToken = TaskColorToken.Blue,
                ),
                AllowanceTask(
                    id = "dog-walk",
                    title = "Gå tur med hunden",
                    rewardDisplay = RewardDisplay("30 min", RewardType.ScreenTime),
                    completedCount = 2,
                    requiredCount = 2,
                    status = TaskStatus.Approved,
                    colorToken = TaskColorToken.Mint,
                ),
                AllowanceTask(
                    id = "room",
                    title = "Rydde rommet",
                    rewardDisplay = RewardDisplay("150 poeng", RewardType.Points),
                    completedCount = 1,
                    requiredCount = 1,
                    status = TaskStatus.Approved,
                    colorToken = TaskColorToken.Sun,
                ),
                AllowanceTask(
                    id = "laundry",
                    title = "Legge sammen klær",
                    rewardDisplay = RewardDisplay("Ny bok", RewardType.Gift),
                    completedCount = 0,
                    requiredCount = 2,
                    status = TaskStatus.Registered,
                    colorToken = TaskColorToken.Berry,
                ),
                AllowanceTask(
                    id = "homework",
                    title = "Gjøre leselekse",
                    rewardDisplay = RewardDisplay("Kino med pappa", RewardType.Experience),
                    completedCount = 1,
                    requiredCount = 3,
                    status = TaskStatus.Empty,
                    colorToken = TaskColorToken.Coral,
                ),
            ),
    )
