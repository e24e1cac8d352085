// Stand-in for the DANS DBF library's Table (nl.knaw.dans.common:dans-dbf-lib, which Maven Central
// does not serve): the part csvjdbc calls to read a dBase III .dbf file.
package nl.knaw.dans.common.dbflib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Table {
    private final File file;
    private final Charset charset;
    private RandomAccessFile in;
    private final List<Field> fields = new ArrayList<>();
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
        in = new RandomAccessFile(file, "r");
        byte[] header = new byte[32];
        in.readFully(header);
        recordCount = (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16 | (header[7] & 0xff) << 24;
        headerLength = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        recordLength = (header[10] & 0xff) | (header[11] & 0xff) << 8;
        byte[] d = new byte[32];
        int offset = 1;
        for (int pos = 32; pos + 32 < headerLength; pos += 32) {
            in.readFully(d, 0, 1);
            if (d[0] == 0x0d) break;
            in.readFully(d, 1, 31);
            int end = 0;
            while (end < 11 && d[end] != 0) end++;
            Field field = new Field(new String(d, 0, end, charset), (char) d[11], d[16] & 0xff, offset);
            fields.add(field);
            offset += field.getLength();
        }
    }

    public void close() throws IOException {
        in.close();
    }

    public List<Field> getFields() {
        return fields;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public Record getRecordAt(int index) throws IOException {
        byte[] data = new byte[recordLength];
        in.seek(headerLength + (long) index * recordLength);
        in.readFully(data);
        return new Record(fields, data, charset);
    }
}
