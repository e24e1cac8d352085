package unnamed

import com.wisecoders.dbschema.schema.Column
import com.wisecoders.dbschema.schema.ForeignKeyAction
import com.wisecoders.dbschema.schema.Table

/**
 * One column pair of a foreign key read by an import: [foreignColumn] of [foreignTable] references
 * [primaryColumn] of [primaryTable]. [pkName] names the referenced key where the database tells it;
 * [position] orders the pairs.
 */
class ForeignKeyInfo(
    val primaryTable: Table,
    val foreignTable: Table,
    val name: String,
    val primaryColumn: Column,
    val foreignColumn: Column,
    val deleteAction: ForeignKeyAction,
    val updateAction: ForeignKeyAction,
    val pkName: String,
    val position: Int
)
