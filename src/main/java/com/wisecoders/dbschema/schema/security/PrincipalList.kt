package com.wisecoders.dbschema.schema.security

/** The principals of a plan, whose names are distinct ignoring case. */
class PrincipalList : ArrayList<DbPrincipal>() {
    /** The first free name, ignoring case, of the series [prefix], prefix_2, prefix_3 and so on. */
    fun proposeName(prefix: String): String =
        (sequenceOf(prefix) + generateSequence(2) { it + 1 }.map { "${prefix}_$it" }).first { !isWrongName(it, null) }

    /** Whether a principal other than [except] has [name], ignoring case. */
    fun isWrongName(name: String, except: DbPrincipal?) = any { it !== except && it.name.equals(name, ignoreCase = true) }
}
