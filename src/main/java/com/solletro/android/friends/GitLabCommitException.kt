/*
 * Exception for a failed GitLab commit that keeps the HTTP code and response body and puts both in
 * its message.
 */
package com.solletro.android.friends

class GitLabCommitException(
    val code: Int,
    val responseBody: String,
) : Exception("GitLab commit failed: HTTP $code - $responseBody")
