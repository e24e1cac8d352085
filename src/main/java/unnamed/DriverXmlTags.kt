/*
 * Names the drivers XML. An entry whose written name differs carries it: _name writes name and cls
 * writes class, and every other entry writes its own name.
 */
package unnamed

/** The element and attribute names of the drivers XML; [xml] is the name written. */
enum class DriverXmlTags(xml: String? = null) {
    drivers, version, database, _name("name"), inherited_dbms, authenticate_manual_url,
    driver, id, cls("class"), url_parameters_id, website, user_prompt_text, param_delimiter,
    preset, description, url, params, default, inst_label, user_label,
    param, param2, param3, param4, param5, hide_extensions, skip_port_if_default, linux_compatible,
    authenticate, password, share_connection, encode_password;

    val xml: String = xml ?: name
}
