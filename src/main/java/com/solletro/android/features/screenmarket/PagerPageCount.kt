package com.solletro.android.features.screenmarket

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable

/** Pager state for the screenshot pager, with a fixed page count of [pageCount]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PagerPageCount(
    pageCount: Int,
): PagerState = rememberPagerState(pageCount = { pageCount })
