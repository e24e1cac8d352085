// Stand-in for the DANS DBF library's Field (see Table.java): a column of a .dbf file.
package nl.knaw.dans.common.dbflib;

public class Field {
    private final String name;
    private final char type;
    private final int length;
    final int offset;

    Field(String name, char type, int length, int offset) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    /** The type name csvjdbc maps: CHARACTER, NUMBER, FLOAT, LOGICAL, DATE or MEMO. */
    public String getType() {
        switch (type) {
            case 'N': return "NUMBER";
            case 'F': return "FLOAT";
            case 'L': return "LOGICAL";
            case 'D': return "DATE";
            case 'M': return "MEMO";
            default: return "CHARACTER";
        }
    }

    char typeCode() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
