/*
 * Answers questions about one database system from keys of a shared properties resource that is
 * loaded once for all instances and read afresh on each call. Comma-separated values are split by
 * list into trimmed, non-empty options. forDbId keeps one Dbms per dbId, so callers share
 * instances, and column import goes through setImportedColumnType, which a subclass may override.
 */
package com.wisecoders.dbschema.dbms

import com.wisecoders.dbschema.schema.Column
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import unnamed.DbfDbms
import unnamed.ObjectType

/**
 * What the program knows of one database system, read from the dbms definitions
 * (`/unnamed/dbms.properties`, keys `<dbId>.<name>`).
 */
open class Dbms(private val name: String?, val dbId: String) {
    constructor(dbId: String) : this(null, dbId)

    /** One definition value, kept as the definitions spell it. */
    class Setting(private val value: String?) {
        fun stringValue(): String? = value

        /** The first of the comma-separated options. */
        fun defaultOption(): String? = list(value).firstOrNull()
    }

    /**
     * Only the exact text true counts; True or a missing key give false.
     */
    val isDocument: Boolean get() = definition("document") == "true"

    val columnIdentityOptions: Setting get() = Setting(definition("identity"))

    /**
     * The constructor's name wins, then the name definition, then the dbId itself.
     */
    fun getDisplayNameOrDbId(): String = name ?: definition("name") ?: dbId

    fun securedTypes(): List<ObjectType> = list(definition("securedTypes")).map { ObjectType.valueOf(it) }

    /** The privileges of an object type, in the order and spelling of the definitions. */
    fun securityPrivileges(type: ObjectType): List<String> = list(definition("privileges." + type.name))

    fun supportsGrantOption(): Boolean = definition("grantOption") == "true"

    fun getSecuritySystemPrincipals(): Setting = Setting(definition("systemPrincipals"))

    /** Sets the type, size, scale and default value that an import read for a column. */
    open fun setImportedColumnType(
        b: Boolean,
        column: Column,
        rawTypeName: String?,
        size: Int,
        scale: Int,
        defaultValue: String?
    ) {
        // A null type name keeps the column's current type; the lookup ignores case, so VARCHAR
        // and varchar give one shared DataType.
        if (rawTypeName != null) column.type = DbmsTypes.forDbId(dbId).getOrCreateDataType(rawTypeName)
        column.size = size
        column.scale = scale
        column.defaultValue = defaultValue
    }

    /**
     * Keys are prefixed with the dbId, so for dbId X the key identity reads X.identity.
     */
    private fun definition(key: String): String? = definitions.getProperty("$dbId.$key")

    override fun toString() = getDisplayNameOrDbId()

    companion object {
        private val definitions = Properties().apply {
            // Loaded when the companion first initialises; a missing resource fails there with a
            // NullPointerException.
            Dbms::class.java.getResourceAsStream("/unnamed/dbms.properties")!!.use { load(it) }
        }
        private val byDbId = ConcurrentHashMap<String, Dbms>()

        // Example: " a, ,b" gives [a, b], and null gives an empty list.
        private fun list(value: String?) = value?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        /** The dbIds of the definitions, in their order. */
        @JvmStatic
        fun dbIds(): List<String> = list(definitions.getProperty("dbIds"))

        @JvmStatic
        fun forDbId(dbId: String): Dbms = byDbId.computeIfAbsent(dbId) { if (it == "DBF") DbfDbms() else Dbms(it) }
    }
}
