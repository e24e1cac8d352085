package com.wisecoders.dbschema.schema

/** The type of a named value. */
interface ValueType
