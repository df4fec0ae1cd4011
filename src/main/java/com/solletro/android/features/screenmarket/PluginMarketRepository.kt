package com.solletro.android.features.screenmarket

private const val GITLAB_API = "https://gitlab.com/api/v4"
/**
 * Slash stays percent-encoded so GitLab reads the project path as one ID.
 */
private const val PROJECT_ID_ENCODED = "example-owner%2Fesp32-server"
private const val PLUGIN_INDEX_PATH = "server_data/plugins/index.json"
private const val BRANCH = "main"
