/*
 * Serializable request body pairing a target branch and commit message with GitLabCommitAction
 * entries.
 */
package com.solletro.android.friends

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault keeps branch in the encoded output even when it is still "main", which kotlinx
 * would otherwise omit.
 */
@Serializable
data class GitLabCommitRequest(
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    val branch: String = "main",
    val commit_message: String,
    val actions: List<GitLabCommitAction>
)
