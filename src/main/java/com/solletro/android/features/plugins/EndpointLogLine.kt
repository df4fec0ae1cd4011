/*
 * Turns one now-playing log entry into a single space-joined line: seconds ago with an s suffix,
 * then sid, action, title and result.
 */
package com.solletro.android.features.plugins

import com.solletro.shared.data.model.NowPlayingLogEntry

private object EndpointLogLine : (NowPlayingLogEntry) -> CharSequence {
    override fun invoke(entry: NowPlayingLogEntry): CharSequence {
        return "${entry.ago}s ${entry.sid} ${entry.action} ${entry.title} ${entry.result}"
    }
}
