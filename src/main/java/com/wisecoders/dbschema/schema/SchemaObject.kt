package com.wisecoders.dbschema.schema

/** A named schema object with no further model: a view, function, procedure or sequence. */
class SchemaObject(val schema: Schema, var name: String)
