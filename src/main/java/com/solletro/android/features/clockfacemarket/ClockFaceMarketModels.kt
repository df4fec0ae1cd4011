package com.solletro.android.features.clockfacemarket
