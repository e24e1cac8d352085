/*
 * Writes database configurations as a drivers XML document through XmlWriter, nesting database,
 * driver and preset elements in that order. Many attributes appear only when they differ from the
 * value the code leaves implicit, such as linux_compatible only when false or param_delimiter only
 * when it is not "?". A preset's website and prompt text appear only when they differ from its
 * driver's values. The method ends by closing the XmlWriter, so each call produces exactly one
 * document.
 */
package unnamed

import java.io.Writer

object DriverXmlWriter {

    @JvmStatic
    fun write(collection: Collection<DatabaseConfig>, writer: Writer) {
        val xml = XmlWriter(writer)
        xml.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
        xml.open(DriverXmlTags.drivers).attr(DriverXmlTags.version, 1)
        for (database in collection) {
            xml.open(DriverXmlTags.database)
                .attr(DriverXmlTags._name, database.name)
                .attr(DriverXmlTags.inherited_dbms, database.inheritedDbms)
            // This flag is written only when it is false. Leaving it out means true.
            if (!database.isAuthenticateManualUrl) {
                xml.attr(DriverXmlTags.authenticate_manual_url, false)
            }
            for (driver in database.drivers) {
                // Drivers whose databaseName differs from the enclosing database are skipped, so a
                // driver shared by several databases appears only under its own.
                if (driver.databaseName != database.name) {
                    continue
                }
                xml.open(DriverXmlTags.driver)
                    .attr(DriverXmlTags.id, driver.id)
                    .attr(DriverXmlTags.cls, driver.classNames.joinToString(separator = ";"))
                    .attr(DriverXmlTags.url_parameters_id, driver.urlParametersId)
                    .attr(DriverXmlTags.website, driver.website)
                    .attr(DriverXmlTags.user_prompt_text, driver.userPromptText)
                if (driver.paramDelimiter != "?") {
                    xml.attr(DriverXmlTags.param_delimiter, driver.paramDelimiter)
                }
                for (preset in driver.presets) {
                    writePreset(xml, driver, preset)
                }
                xml.end(DriverXmlTags.driver)
            }
            xml.end(DriverXmlTags.database)
        }
        xml.end(DriverXmlTags.drivers)
        xml.close()
    }

    private fun writePreset(xml: XmlWriter, driver: DriverConfig, preset: PresetConfig) {
        xml.open(DriverXmlTags.preset)
            .attr(DriverXmlTags.description, preset.description)
            .attr(DriverXmlTags.url, replaceAngleBrackets(preset.url))
        val params = preset.params
        // The params value is converted like the URL, and a null value is passed through as null.
        xml.attr(DriverXmlTags.params, if (params != null) replaceAngleBrackets(params) else null)
        if (preset.isDefault) {
            // The default preset is marked with a flag rather than a value attribute.
            xml.flag(DriverXmlTags.default)
        }
        xml.attr(DriverXmlTags.inst_label, preset.instLabel)
            .attr(DriverXmlTags.user_label, preset.userLabel)
        writeParams(xml, preset)
        xml.attr(DriverXmlTags.hide_extensions, preset.hideExtensions)
        if (preset.skipPortIfDefault) {
            xml.attr(DriverXmlTags.skip_port_if_default, true)
        }
        if (!preset.isLinuxCompatible) {
            xml.attr(DriverXmlTags.linux_compatible, false)
        }
        if (!preset.isAuthenticate) {
            xml.attr(DriverXmlTags.authenticate, false)
        }
        if (!preset.isPassword) {
            xml.attr(DriverXmlTags.password, false)
        }
        if (preset.isShareConnection) {
            xml.attr(DriverXmlTags.share_connection, true)
        }
        if (!preset.isEncodePassword) {
            xml.attr(DriverXmlTags.encode_password, false)
        }
        // When the values are equal the preset omits them, relying on the driver element's website
        // and prompt text.
        if (preset.website != driver.website) {
            xml.attr(DriverXmlTags.website, preset.website)
        }
        if (preset.userPromptText != driver.userPromptText) {
            xml.attr(DriverXmlTags.user_prompt_text, preset.userPromptText)
        }
        xml.end(DriverXmlTags.preset)
    }

    private fun replaceAngleBrackets(text: String): String {
        return Regex(">").replace(Regex("<").replace(text, "{"), "}")
    }

    private fun writeParams(xml: XmlWriter, preset: PresetConfig) {
        val tags = arrayOf(
            DriverXmlTags.param,
            DriverXmlTags.param2,
            DriverXmlTags.param3,
            DriverXmlTags.param4,
            DriverXmlTags.param5,
        )
        for (kind in ParameterKind.entries) {
            // Each ParameterKind is mapped through ParameterIndex to one of the five tags. An
            // index outside 0..4 throws ArrayIndexOutOfBoundsException.
            xml.attr(tags[ParameterIndex.indexOf(kind)], preset.paramValue(kind))
        }
    }
}
