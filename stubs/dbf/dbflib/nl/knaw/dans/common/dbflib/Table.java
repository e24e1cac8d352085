// Stands in for the DANS DBF library (dans-dbf-lib), which the csvjdbc driver needs to read .dbf
// files and which Maven Central does not serve: the members csvjdbc calls, for dBase III files.
package nl.knaw.dans.common.dbflib;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A .dbf file: its fields, then its records. */
public class Table {
    private final File file;
    private final Charset charset;
    private final List<Field> fields = new ArrayList<>();
    private byte[] data;
    private int recordCount;
    private int headerLength;
    private int recordLength;

    public Table(File file) {
        this(file, "ISO-8859-1");
    }

    public Table(File file, String charset) {
        this.file = file;
        this.charset = Charset.forName(charset);
    }

    public void open() throws IOException {
        data = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        recordCount = header.getInt(4);
        headerLength = header.getShort(8) & 0xffff;
        recordLength = header.getShort(10) & 0xffff;
        // Field descriptors of 32 bytes each follow the header, up to the 0x0D terminator.
        for (int at = 32; data[at] != 0x0d; at += 32) {
            int end = at;
            while (end < at + 11 && data[end] != 0) end++;
            String name = new String(data, at, end - at, StandardCharsets.US_ASCII);
            fields.add(new Field(name, (char) data[at + 11], data[at + 16] & 0xff));
        }
    }

    public void close() {
        data = null;
        fields.clear();
    }

    public List<Field> getFields() {
        return fields;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public Record getRecordAt(int index) {
        // Each record starts with its deletion flag.
        int at = headerLength + index * recordLength + 1;
        Map<String, Object> values = new HashMap<>();
        for (Field field : fields) {
            values.put(field.getName(), field.parse(new String(data, at, field.getLength(), charset)));
            at += field.getLength();
        }
        return new Record(values);
    }
}
