/*
 * Keeps one registry of data types per dbId, shared by every caller of forDbId.
 */
package com.wisecoders.dbschema.dbms

import java.util.concurrent.ConcurrentHashMap

/** The data types of one dbms, created on first use. */
class DbmsTypes private constructor() {
    private val types = ConcurrentHashMap<String, DataType>()

    /**
     * Keyed by lowercase name, with the first spelling kept: VARCHAR then varchar both return the
     * DataType named VARCHAR.
     */
    fun getOrCreateDataType(name: String): DataType = types.computeIfAbsent(name.lowercase()) { DataType(name) }

    companion object {
        private val byDbId = ConcurrentHashMap<String, DbmsTypes>()

        @JvmStatic
        fun forDbId(dbId: String): DbmsTypes = byDbId.computeIfAbsent(dbId) { DbmsTypes() }
    }
}
