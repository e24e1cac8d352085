/*
 * Streams indented XML. open leaves the start tag unclosed so that attr and flag can append
 * attributes. The next open finishes it with `>` and a newline, while an end with no child in
 * between closes it as `/>`. Each open needs exactly one matching end, and attributes may follow
 * only an open.
 */
package unnamed

import java.io.Writer

/** Writes XML elements one by one, indented; an element without children closes as `<x ... />`. */
class XmlWriter(private val writer: Writer) {
    private var depth = 0
    /**
     * Stays true from open until the start tag gets its closing bracket.
     */
    private var startOpen = false

    fun writeRaw(text: String) {
        writer.write(text)
    }

    fun open(tag: DriverXmlTags): XmlWriter {
        closeStart()
        writer.write("  ".repeat(depth) + "<" + tag.xml)
        startOpen = true
        depth++
        return this
    }

    /** Adds an attribute to the open start tag; a null value is left out. */
    fun attr(tag: DriverXmlTags, value: Any?): XmlWriter {
        if (value != null) writer.write(" " + tag.xml + "=\"" + escape(value.toString()) + "\"")
        return this
    }

    /** Adds the attribute `tag="true"`. */
    fun flag(tag: DriverXmlTags): XmlWriter = attr(tag, true)

    fun end(tag: DriverXmlTags): XmlWriter {
        // Depth drops first so that the closing tag lines up with its start tag.
        depth--
        if (startOpen) {
            writer.write("/>\n")
            startOpen = false
        } else {
            writer.write("  ".repeat(depth) + "</" + tag.xml + ">\n")
        }
        return this
    }

    fun close() {
        writer.close()
    }

    private fun closeStart() {
        // The next child starts on its own line.
        if (startOpen) writer.write(">\n")
        startOpen = false
    }

    /**
     * The ampersand is replaced first so that the entities added after it are not escaped a second
     * time.
     */
    private fun escape(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
