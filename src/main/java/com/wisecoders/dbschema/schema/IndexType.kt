/*
 * Index kinds; the importer sets PRIMARY_KEY and UNIQUE_KEY and otherwise leaves NORMAL.
 */
package com.wisecoders.dbschema.schema

enum class IndexType { NORMAL, UNIQUE_KEY, PRIMARY_KEY, PARTITION }
