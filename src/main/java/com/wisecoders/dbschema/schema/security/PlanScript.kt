/*
 * Builds the script in three passes over the principals, so every CREATE comes before every
 * membership and every grant. The dbms of the given dbId picks the form: JavaScript when it is a
 * document database, SQL otherwise. Names pass through quote or js to be escaped.
 */
package com.wisecoders.dbschema.schema.security

import com.wisecoders.dbschema.dbms.Dbms
import unnamed.ObjectType
import unnamed.PrincipalKind

/**
 * The script that creates a whole plan, one statement a line: the principals first, then the
 * memberships, then the grants. SQL, or JavaScript for a document database.
 */
object PlanScript {
    @JvmStatic
    fun create(plan: PermissionPlan, dbId: String): StringBuilder =
        if (Dbms.forDbId(dbId).isDocument) javaScript(plan) else sql(plan)

    private fun sql(plan: PermissionPlan) = StringBuilder().apply {
        // The options follow the quoted name after one space, and only when they are set.
        for (p in plan.principals) appendLine("CREATE ${p.kind} ${quote(p.name)}${p.options?.let { " $it" } ?: ""};")
        for (p in plan.principals) for (role in p.memberOf) appendLine("GRANT ${quote(role.name)} TO ${quote(p.name)};")
        // A grant with no privileges writes nothing.
        for (p in plan.principals) for (g in p.grants) if (g.privileges.isNotEmpty()) {
            // PostgreSQL grants on a view as on a table.
            val on = when (g.objectType) {
                ObjectType.view -> "TABLE "
                // The other type leaves out the object keyword, giving ON name.
                ObjectType.other -> ""
                else -> g.objectType.name.uppercase() + " "
            }
            val option = if (g.grantOption) " WITH GRANT OPTION" else ""
            // The object name is written as stored and unquoted, so public.orders stays a dotted
            // reference.
            appendLine("GRANT ${g.privileges.joinToString(", ")} ON $on${g.objectName} TO ${quote(p.name)}$option;")
        }
    }

    private fun javaScript(plan: PermissionPlan) = StringBuilder().apply {
        // A principal without a database is placed in admin.
        fun db(p: DbPrincipal) = "db.getSiblingDB(${js(p.database ?: "admin")})"
        for (p in plan.principals) {
            if (p.kind == PrincipalKind.USER) {
                // passwordPrompt() makes the mongo shell ask for the password when the script
                // runs; roles are added by the later pass.
                appendLine("${db(p)}.createUser({ user: ${js(p.name)}, pwd: passwordPrompt(), roles: [] });")
            } else {
                appendLine("${db(p)}.createRole({ role: ${js(p.name)}, privileges: [], roles: [] });")
            }
        }
        for (p in plan.principals) for (role in p.memberOf) {
            val to = if (p.kind == PrincipalKind.USER) "grantRolesToUser" else "grantRolesToRole"
            // The role's database falls back to the principal's, then to admin.
            appendLine("${db(p)}.$to(${js(p.name)}, [{ role: ${js(role.name)}, db: ${js(role.database ?: p.database ?: "admin")} }]);")
        }
        for (p in plan.principals) for (g in p.grants) if (g.privileges.isNotEmpty()) {
            // A database grant is on all its collections; a collection is named "database.collection".
            val (dbName, collection) = if (g.objectType == ObjectType.database) g.objectName to ""
                else g.objectName.substringBefore('.') to g.objectName.substringAfter('.', "")
            // Example: shop.orders gives db shop and collection orders, while shop alone gives the
            // collection "".
            val privilege = "{ resource: { db: ${js(dbName)}, collection: ${js(collection)} }, " +
                "actions: [${g.privileges.joinToString(", ") { js(it) }}] }"
            // MongoDB grants privileges to roles only.
            val prefix = if (p.kind == PrincipalKind.USER) "// a user takes privileges through a role: " else ""
            appendLine("$prefix${db(p)}.grantPrivilegesToRole(${js(p.name)}, [$privilege]);")
        }
    }

    /**
     * Doubles inner quotes, so a"b becomes "a""b".
     */
    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
     * a"b becomes "a\"b".
     */
    private fun js(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
