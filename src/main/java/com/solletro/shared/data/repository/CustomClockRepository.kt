/*
 * Declares storage of custom clock configs: list all, fetch by string id (nullable when absent),
 * save, delete.
 */
package com.solletro.shared.data.repository

import com.solletro.shared.data.model.CustomClockConfig

interface CustomClockRepository {
    fun getSavedClocks(): List<CustomClockConfig>
    fun getClockById(id: String): CustomClockConfig?
    fun saveClock(config: CustomClockConfig)
    fun deleteClock(id: String)
}
