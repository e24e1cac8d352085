package unnamed

import java.io.Writer

/**
 * Writes database configs as drivers XML. Most attributes that equal their defaults are left out,
 * so a reader must apply the same defaults.
 */
object DriverXmlWriter {

    @JvmStatic
    fun write(collection: Collection<DatabaseConfig>, writer: Writer) {
        val ly = XmlWriter(writer)
        ly.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
        ly.open(DriverXmlTags.drivers).attr(DriverXmlTags.version, 1)
        for (wv in collection) {
            ly.open(DriverXmlTags.database)
                .attr(DriverXmlTags._name, wv.name)
                .attr(DriverXmlTags.inherited_dbms, wv.inheritedDbms)
            // Written only when false. A missing attribute therefore means true.
            if (!wv.isAuthenticateManualUrl) {
                ly.attr(DriverXmlTags.authenticate_manual_url, false)
            }
            for (wz in wv.drivers) {
                // A config's driver list may include drivers of other databases. Only drivers
                // whose databaseName matches this entry are written here, so each driver lands
                // under its own database.
                if (wz.databaseName != wv.name) {
                    continue
                }
                ly.open(DriverXmlTags.driver)
                    .attr(DriverXmlTags.id, wz.id)
                    .attr(DriverXmlTags.cls, wz.classNames.joinToString(separator = ";"))
                    .attr(DriverXmlTags.url_parameters_id, wz.urlParametersId)
                    .attr(DriverXmlTags.website, wz.website)
                    .attr(DriverXmlTags.user_prompt_text, wz.userPromptText)
                // "?" is the default delimiter and is only written when it differs.
                if (wz.paramDelimiter != "?") {
                    ly.attr(DriverXmlTags.param_delimiter, wz.paramDelimiter)
                }
                for (xb in wz.presets) {
                    writePreset(ly, wz, xb)
                }
                ly.end(DriverXmlTags.driver)
            }
            ly.end(DriverXmlTags.database)
        }
        ly.end(DriverXmlTags.drivers)
        ly.close()
    }

    /**
     * A preset inherits the driver's website and prompt text. Its boolean flags are written only
     * when they differ from their defaults.
     */
    private fun writePreset(ly: XmlWriter, wz: DriverConfig, xb: PresetConfig) {
        val ly1 = ly.open(DriverXmlTags.preset)
            .attr(DriverXmlTags.description, xb.description)
            .attr(DriverXmlTags.url, replaceAngleBrackets(xb.url))
        val s = xb.params
        ly1.attr(DriverXmlTags.params, if (s != null) replaceAngleBrackets(s) else null)
        if (xb.isDefault) {
            ly.flag(DriverXmlTags.defo)
        }
        ly.attr(DriverXmlTags.inst_label, xb.instLabel)
            .attr(DriverXmlTags.user_label, xb.userLabel)
        writeParams(ly, xb)
        ly.attr(DriverXmlTags.hide_extensions, xb.hideExtensions)
        if (xb.skipPortIfDefault) {
            ly.attr(DriverXmlTags.skip_port_if_default, true)
        }
        if (!xb.isLinuxCompatible) {
            ly.attr(DriverXmlTags.linux_compatible, false)
        }
        if (!xb.isAuthenticate) {
            ly.attr(DriverXmlTags.authenticate, false)
        }
        if (!xb.isPassword) {
            ly.attr(DriverXmlTags.password, false)
        }
        if (xb.isShareConnection) {
            ly.attr(DriverXmlTags.share_connection, true)
        }
        if (!xb.isEncodePassword) {
            ly.attr(DriverXmlTags.encode_password, false)
        }
        // Written only when the preset overrides the driver's value.
        if (xb.website != wz.website) {
            ly.attr(DriverXmlTags.website, xb.website)
        }
        if (xb.userPromptText != wz.userPromptText) {
            ly.attr(DriverXmlTags.user_prompt_text, xb.userPromptText)
        }
        ly.end(DriverXmlTags.preset)
    }

    /**
     * Both patterns are literal characters, e.g. "<host>:<port>" becomes "{host}:{port}".
     */
    private fun replaceAngleBrackets(s: String): String {
        val sequence1 = Regex("<").replace(s, "{")
        return Regex(">").replace(sequence1, "}")
    }

    private fun writeParams(ly: XmlWriter, xb: PresetConfig) {
        val tags = arrayOf(
            DriverXmlTags.param,
            DriverXmlTags.param2,
            DriverXmlTags.param3,
            DriverXmlTags.param4,
            DriverXmlTags.param5,
        )
        // Each parameter kind maps through ParameterIndex to one of the five param tags. An index
        // outside 0..4 throws.
        for (kind in ParameterKind.entries) {
            ly.attr(tags[ParameterIndex.indexOf(kind)], xb.paramValue(kind))
        }
    }
}
