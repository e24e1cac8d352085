package com.wisecoders.dbschema.schema

/** What a foreign key does to the referencing rows when the referenced row is deleted or updated. */
enum class ForeignKeyAction { noAction, cascade, setNull, setDefault }
