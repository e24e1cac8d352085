/*
 * A grant starts with no privileges, which PlanScript skips; markForDeletion only flags it until
 * DbPrincipal.refresh removes it.
 */
package com.wisecoders.dbschema.schema.security

import unnamed.ObjectType

/** The privileges a principal has on one object, optionally with the right to grant them on. */
class PrincipalGrant(val objectType: ObjectType, val objectName: String) {
    var privileges: List<String> = emptyList()
    var grantOption = false
    var isMarkedForDeletion = false
        private set

    fun markForDeletion() {
        isMarkedForDeletion = true
    }
}
