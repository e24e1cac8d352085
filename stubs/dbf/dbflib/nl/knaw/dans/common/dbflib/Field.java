// Stands in for the DANS DBF library (dans-dbf-lib): see Table.java.
package nl.knaw.dans.common.dbflib;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** A field of a .dbf file: its name, dBase type letter and length. */
public class Field {
    private final String name;
    private final char type;
    private final int length;

    Field(String name, char type, int length) {
        this.name = name;
        this.type = type;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    /** The type as csvjdbc names it: CHARACTER, NUMBER, FLOAT, LOGICAL or DATE. */
    public String getType() {
        switch (type) {
            case 'C': return "CHARACTER";
            case 'N': return "NUMBER";
            case 'F': return "FLOAT";
            case 'L': return "LOGICAL";
            case 'D': return "DATE";
            default: return String.valueOf(type);
        }
    }

    public int getLength() {
        return length;
    }

    Object parse(String raw) {
        String value = raw.trim();
        if (type == 'C') return raw;
        if (value.isEmpty() || value.equals("?")) return null;
        switch (type) {
            case 'N':
            case 'F': return Double.valueOf(value);
            case 'L': return "TtYy".indexOf(value.charAt(0)) >= 0;
            case 'D':
                try {
                    return new SimpleDateFormat("yyyyMMdd").parse(value);
                } catch (ParseException e) {
                    return null;
                }
            default: return value;
        }
    }
}
