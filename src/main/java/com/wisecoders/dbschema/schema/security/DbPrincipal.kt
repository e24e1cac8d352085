/*
 * Deletion takes two steps: markForDeletion only flags, and refresh removes the flagged
 * memberships and grants. Memberships are separate ROLE principals that hold a name and a
 * database, not links to the plan's own principals.
 */
package com.wisecoders.dbschema.schema.security

import unnamed.ObjectType
import unnamed.PrincipalKind

/**
 * A user or role of a plan, or, in [memberOf], a role it belongs to by name. [database] is the
 * database a document database keeps it in; [options] are added to its CREATE statement.
 */
class DbPrincipal(name: String, var kind: PrincipalKind) {
    var name = name
        private set
    var database: String? = null
        set(value) {
            // Trims and turns blank into null, so "  " becomes null and PlanScript treats a blank
            // value as absent.
            field = value?.trim()?.ifEmpty { null }
        }
    var options: String? = null
        set(value) {
            field = value?.trim()?.ifEmpty { null }
        }
    val memberOf = mutableListOf<DbPrincipal>()
    val grants = mutableListOf<PrincipalGrant>()
    var isMarkedForDeletion = false
        private set

    fun rename(newName: String) {
        name = newName
    }

    fun markForDeletion() {
        isMarkedForDeletion = true
    }

    /** Drops the memberships and grants marked for deletion. */
    fun refresh() {
        memberOf.removeIf { it.isMarkedForDeletion }
        grants.removeIf { it.isMarkedForDeletion }
    }

    /**
     * There is no duplicate check, so each call adds another membership.
     */
    fun createMemberOf(role: String, database: String?) =
        DbPrincipal(role, PrincipalKind.ROLE).also {
            it.database = database
            memberOf.add(it)
        }

    /**
     * There is one grant per exact type and object name; a second call returns the first.
     */
    fun getOrCreateGrant(type: ObjectType, objectName: String) =
        grants.firstOrNull { it.objectType == type && it.objectName == objectName }
            ?: PrincipalGrant(type, objectName).also { grants.add(it) }
}
