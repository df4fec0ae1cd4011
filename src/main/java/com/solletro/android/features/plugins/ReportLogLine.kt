/*
 * Formats a now-playing log entry as one line, with the same fields and order as EndpointLogLine.
 */
package com.solletro.android.features.plugins

import com.solletro.shared.data.model.NowPlayingLogEntry

private object ReportLogLine : (NowPlayingLogEntry) -> CharSequence {
    override fun invoke(e: NowPlayingLogEntry): CharSequence {
        return "${e.ago}s ${e.sid} ${e.action} ${e.title} ${e.result}"
    }
}
