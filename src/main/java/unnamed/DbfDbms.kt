/*
 * Strips an " auto_increment" suffix from imported column type names and marks the column as an
 * identity using the default identity option, then passes the rest to the inherited type import.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Column

open class DbfDbms : Dbms {
    protected constructor(name: String) : super(name, "DBF")

    constructor() : super("DBF")

    override fun setImportedColumnType(
        b: Boolean,
        column: Column,
        rawTypeName: String?,
        size: Int,
        scale: Int,
        defaultValue: String?
    ) {
        var rawTypeName = rawTypeName
        if (rawTypeName != null) {
            val marker = " auto_increment"
            val at = rawTypeName.lowercase()
                .indexOf(marker)
            // The match ignores case and needs text before the marker, and everything from the
            // marker on is dropped; for example, "INT AUTO_INCREMENT" becomes "INT".
            if (at > 0) {
                rawTypeName = rawTypeName.substring(0, at)
                column.identity = forDbId(dbId).columnIdentityOptions.defaultOption()
            }
        }
        super.setImportedColumnType(b, column, rawTypeName, size, scale, defaultValue)
    }

    companion object {
    }
}
