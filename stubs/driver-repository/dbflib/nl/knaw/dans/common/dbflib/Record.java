// Stand-in for the DANS DBF library's Record (see Table.java): one row of a .dbf file.
package nl.knaw.dans.common.dbflib;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class Record {
    private final List<Field> fields;
    private final byte[] data;
    private final Charset charset;

    Record(List<Field> fields, byte[] data, Charset charset) {
        this.fields = fields;
        this.data = data;
        this.charset = charset;
    }

    /** The value of the named field: a String, Double, Boolean or Date; null when blank. */
    public Object getTypedValue(String name) throws ParseException {
        for (Field f : fields) {
            if (!f.getName().equals(name)) continue;
            String s = new String(data, f.offset, f.getLength(), charset).trim();
            switch (f.typeCode()) {
                case 'N': case 'F': return s.isEmpty() ? null : Double.valueOf(s);
                case 'L': return s.isEmpty() || s.equals("?") ? null : "YyTt".indexOf(s.charAt(0)) >= 0;
                case 'D': return s.isEmpty() ? null : new SimpleDateFormat("yyyyMMdd").parse(s);
                default: return s;
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }
}
