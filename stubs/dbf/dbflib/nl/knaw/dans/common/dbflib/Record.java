// Stands in for the DANS DBF library (dans-dbf-lib): see Table.java.
package nl.knaw.dans.common.dbflib;

import java.util.Map;

/** A record of a .dbf file: its values by field name. */
public class Record {
    private final Map<String, Object> values;

    Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object getTypedValue(String fieldName) {
        return values.get(fieldName);
    }
}
