/*
 * Seven drawing tools, which both Stroke and Shape actions record.
 */
package com.solletro.android.features.plugins

enum class CizimTool { BRUSH, PEN, ERASER, LINE, RECT, CIRCLE, FILL }
