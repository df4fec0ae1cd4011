package com.solletro.android.features.plugins

/** LRC satırlarını zaman damgasına göre sıralar. */
internal val lrcTimestampComparator = Comparator<Pair<Long, *>> { a, b -> compareValues(a.first, b.first) }
