package com.solletro.android.features.plugins

/**
 * progress is counted against goal; reward is the quest's coin reward.
 */
data class TamagochiQuest(
    val id: String,
    val title: String,
    val hint: String,
    val progress: Int,
    val goal: Int,
    val reward: Int,
    val completed: Boolean
)
