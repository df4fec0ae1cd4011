package com.solletro.android.friends

import kotlinx.serialization.Serializable

/** A single file action in a GitLab commit. */
@Serializable
data class GitLabCommitAction(
    val action: String,
    val file_path: String,
    val content: String? = null,
    val encoding: String? = null,
)
