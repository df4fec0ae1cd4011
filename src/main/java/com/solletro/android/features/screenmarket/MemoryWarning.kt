/*
 * Models a low-storage warning as a sealed hierarchy, so a `when` over it covers both variants
 * without an else branch.
 */
package com.solletro.android.features.screenmarket

sealed class MemoryWarning(
    val requiredMb: Float,
    val freeMb: Float
) {
    class DeleteMediaOnly(
        requiredMb: Float,
        freeMb: Float
    ) : MemoryWarning(requiredMb, freeMb)

    /**
     * Only this variant carries activeCount.
     */
    class DeletePluginsAndMedia(
        requiredMb: Float,
        freeMb: Float,
        val activeCount: Int
    ) : MemoryWarning(requiredMb, freeMb)
}
