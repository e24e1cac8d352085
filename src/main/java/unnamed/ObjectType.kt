package unnamed

/** The kinds of database object a permission grant can be on. */
enum class ObjectType { schema, database, table, collection, view, function, procedure, sequence, other }
