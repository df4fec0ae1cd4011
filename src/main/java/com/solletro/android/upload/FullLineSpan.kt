package com.solletro.android.upload

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** "Daha fazlasını gör" öğesi satırın tüm genişliğini kaplar. */
private object FullLineSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * maxLineSpan covers every column, so this item fills one row.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
