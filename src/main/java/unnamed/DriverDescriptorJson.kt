/*
 * Writes and reads the two string fields dbId and version. fromJson collects every "key": "value"
 * pair, keeps the last of any duplicate keys, and throws NoSuchElementException when either field
 * is missing.
 */
package unnamed

import com.wisecoders.common.jdbc_driver_descriptor.model.DriverDescriptor

/** The `driver-descriptor.json` text of a [DriverDescriptor]: one flat object of strings. */
object DriverDescriptorJson {
    fun toJson(descriptor: DriverDescriptor): String =
        "{\n  \"dbId\": \"" + descriptor.dbId + "\",\n  \"version\": \"" + descriptor.version + "\"\n}\n"

    fun fromJson(text: String): DriverDescriptor {
        val values = Regex("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
        return DriverDescriptor(values.getValue("dbId"), values.getValue("version"))
    }
}
