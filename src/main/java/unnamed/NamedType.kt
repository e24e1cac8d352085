package unnamed

import com.wisecoders.dbschema.schema.ValueType

/** A name and its value type. */
class NamedType(val name: String, val type: ValueType)
