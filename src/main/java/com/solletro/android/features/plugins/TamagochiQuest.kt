package com.solletro.android.features.plugins

/**
 * progress is counted against goal; rewardCoins is the quest's coin reward.
 */
data class TamagochiQuest(
    val id: String,
    val title: String,
    val detail: String,
    val progress: Int,
    val goal: Int,
    val rewardCoins: Int,
    val completed: Boolean
)
