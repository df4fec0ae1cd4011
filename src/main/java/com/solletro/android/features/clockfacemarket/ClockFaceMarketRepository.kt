package com.solletro.android.features.clockfacemarket

/**
 * Relative path with no leading slash to the clock face index JSON.
 */
private const val CLOCK_FACE_INDEX_PATH = "server_data/clock_faces/index.json"
