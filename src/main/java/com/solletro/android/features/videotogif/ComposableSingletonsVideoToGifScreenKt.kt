/*
 * Builds ten composable lambdas for the video-to-GIF screen once, when the object is first
 * initialized, so call sites reuse them instead of allocating new ones on each recomposition. Each
 * field wraps one singleton body with composableLambdaInstance and casts it to the function shape
 * its caller expects.
 */
package com.solletro.android.features.videotogif

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the video-to-GIF screen
object `ComposableSingletons$VideoToGifScreenKt` {
    /**
     * In the Function2 shape, the Compose runtime passes the Composer and an Int of change flags,
     * so the body takes no parameters of its own.
     */
    internal val lambda_1 = composableLambdaInstance(
        -1422994021,
        false,
        `ComposableSingletons$VideoToGifScreenKt$1`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_2 = composableLambdaInstance(
        -1657422918,
        false,
        `ComposableSingletons$VideoToGifScreenKt$3`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(
        -1146077618,
        false,
        `ComposableSingletons$VideoToGifScreenKt$4`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver makes this row-slot content, so it fits only where a RowScope body is
     * expected.
     */
    internal val lambda_4 = composableLambdaInstance(
        -1444823193,
        false,
        `ComposableSingletons$VideoToGifScreenKt$5`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(
        -209652141,
        false,
        `ComposableSingletons$VideoToGifScreenKt$6`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(
        -1386586876,
        false,
        `ComposableSingletons$VideoToGifScreenKt$7`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(
        -1677735515,
        false,
        `ComposableSingletons$VideoToGifScreenKt$8`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8 = composableLambdaInstance(
        1201005676,
        false,
        `ComposableSingletons$VideoToGifScreenKt$9`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_9 = composableLambdaInstance(
        -1459536946,
        false,
        `ComposableSingletons$VideoToGifScreenKt$10`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This wraps the $2 body, not $10, so match fields to bodies by the INSTANCE reference, not by
     * number.
     */
    internal val lambda_10 = composableLambdaInstance(
        -948191019,
        false,
        `ComposableSingletons$VideoToGifScreenKt$2`.INSTANCE,
    ) as Function2<Composer, Int, Unit>
}
