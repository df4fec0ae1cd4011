/*
 * Serializable request body that pairs a token with a list of commit actions.
 */
package com.solletro.android.friends

import kotlinx.serialization.Serializable

@Serializable
data class StoreCommitRequest(
    val token: String,
    val actions: List<GitLabCommitAction>
)
