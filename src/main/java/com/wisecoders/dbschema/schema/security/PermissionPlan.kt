/*
 * A plan holds its principals, and PlanScript writes them out in list order.
 */
package com.wisecoders.dbschema.schema.security

import com.wisecoders.dbschema.schema.Project
import unnamed.PrincipalKind

/** A named plan of the users and roles of a project's database, with their memberships and grants. */
class PermissionPlan(val project: Project, var name: String) {
    val principals = PrincipalList()

    fun createPrincipal(name: String, kind: PrincipalKind) = DbPrincipal(name, kind).also { principals.add(it) }

    /** Drops the principals marked for deletion. */
    fun refresh() {
        // Removes only flagged principals; flagged grants and memberships are removed through
        // DbPrincipal.refresh.
        principals.removeIf { it.isMarkedForDeletion }
    }
}
