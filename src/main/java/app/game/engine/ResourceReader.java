/*
 * Reads numbered records from a packed resource file or a byte array and decodes them into byte or
 * short tables, strings, string lists and PNG images. A static helper reads or writes one
 * RecordStore record. An open call parses the header into a record count and an offset table.
 * readRecord then serves records by moving forward through the stream, so reading in ascending
 * order avoids rewinds. Asking for a record at or before the last one read reopens a named
 * resource and skips its header, while a byte-array source cannot go back; the table readers share
 * readPacked's run-length decoding.
 */
package app.game.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ResourceReader {

    /**
     * Index of the last record read, or -1 right after opening; readRecord uses it to decide
     * whether to skip forward or reopen.
     */
    private int currentIndex = -1;
    /**
     * Running count of bytes consumed from the stream, advanced by every read and skip.
     */
    private int position;
    /**
     * Number of records; readHeader sets it to one less than the number of stored offsets, so
     * offsets[i + 1] exists for every valid i.
     */
    private int count;
    private InputStream stream = null;
    /**
     * Path of the last opened resource, kept after close so reopening the same path can skip the
     * header; null for byte-array sources.
     */
    private String sourceName = "";
    /**
     * Start offset of each record after the header; record i spans offsets[i] up to offsets[i +
     * 1].
     */
    private int[] offsets = null;
    /**
     * Nonzero when the header began with a flag unit; then every record starts with one extra byte
     * that readRecord stores in prefixByte.
     */
    private int flags;
    private int prefixByte;
    /**
     * Used by readImage: entry 0 is written before the chunks, entry 5 after them, and entries 1
     * to 4 are chunk type codes chosen by a record's type byte.
     */
    private static byte[][] PNG_CHUNKS = new byte[][]{
        {-119, 80, 78, 71, 13, 10, 26, 10},
        {73, 72, 68, 82},
        {80, 76, 84, 69},
        {116, 82, 78, 83},
        {73, 68, 65, 84},
        {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}
    };

    /**
     * Opens or creates storeName, then reads the record at index into data or writes data there;
     * RecordStore ids start at 1. If the store is empty or index exceeds the record count, a read
     * zeroes data, either mode appends data as a new record, and the result is false. Any
     * exception, such as a buffer longer than the stored record, also gives false.
     */
    public static final boolean readWriteRecord(String storeName, int index, byte[] data, boolean isRead) {
        boolean isOK = true;
        RecordStore store = null;
        try {
            int i;
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                if (index > enumeration.numRecords()) {
                    isOK = false;
                } else if (isRead) {
                    System.arraycopy(store.getRecord(index), 0, data, 0, data.length);
                } else {
                    store.setRecord(index, data, 0, data.length);
                }
            } else {
                isOK = false;
            }
            if (!isOK) {
                if (isRead) {
                    i = data.length;
                    while (--i >= 0) {
                        data[i] = 0;
                    }
                }
                store.addRecord(data, 0, data.length);
            }
            enumeration.destroy();
        } catch (Exception e) {
            isOK = false;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return isOK;
    }

    /**
     * Returns true once the stream is open and positioned at the first record. For a new path the
     * header is parsed. For the path opened last time, the cached count, offsets and flags are
     * reused and the header is only skipped: with count 4 there are 5 offsets, so (4 + 2) * 3 = 18
     * bytes cover the count field and the table, plus 3 more when a flag unit is present.
     */
    public final boolean openResource(String resourcePath) {
        if (this.stream != null) {
            this.close();
        }
        if (resourcePath == null) {
            return false;
        }
        try {
            int headSize = 3;
            this.stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            if (resourcePath.equals(this.sourceName)) {
                if (flags > 0) {
                    this.position = (int) (this.position + this.stream.skip(3));
                }
                this.position = (int) (this.position + this.stream.skip((this.count + 2) * headSize));
            } else {
                this.readHeader(headSize);
                this.sourceName = resourcePath;
            }
            this.currentIndex = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Because sourceName becomes null, a record at or before the last one read cannot be fetched
     * again without calling this method again.
     */
    public final boolean openBytes(byte[] data) {
        if (this.stream != null) {
            this.close();
        }
        if (data == null) {
            return false;
        }
        try {
            this.stream = new ByteArrayInputStream(data);
            this.sourceName = null;
            this.readHeader(3);
            this.currentIndex = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without reopening when the same resource is already open and recordIndex still
     * lies ahead of the current record, so a forward read can reach it. Otherwise it reopens and
     * returns openResource's result.
     */
    public final boolean openResourceAt(String resourcePath, int recordIndex) {
        if (this.stream != null && resourcePath.equals(this.sourceName) && recordIndex >= 0 && recordIndex < this.count && recordIndex > this.currentIndex) {
            return false;
        }
        return this.openResource(resourcePath);
    }

    /**
     * Keeps sourceName, count, offsets and flags, which openResource reuses when the same path is
     * opened again.
     */
    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception exception) {
            }
            this.stream = null;
        }
        this.currentIndex = -1;
    }

    /**
     * Row 0 of the table in record recordIndex, or null when the record is missing or has no rows.
     */
    public final byte[] readFirstBytes(int recordIndex) {
        byte[][] bufArray = this.readByteArrays(recordIndex);
        if (bufArray != null && bufArray.length > 0) {
            return bufArray[0];
        }
        return null;
    }

    /**
     * Short counterpart of readFirstBytes; Sprite loads its region, transform and extra tables
     * through it.
     */
    public final short[] readFirstShorts(int recordIndex) {
        short[][] shortArray = this.readShortArrays(recordIndex);
        if (shortArray != null && shortArray.length > 0) {
            return shortArray[0];
        }
        return null;
    }

    /**
     * Expands readPacked's flat values into rows, each value cut to a byte. In squeezed form the
     * first rows values are row lengths and the rest are row contents in order; otherwise every
     * row has cols values. Example, squeezed with rows 2: values {2, 1, a, b, c} fill row 1 with
     * {c}, then row 0 with {a, b}, stopping at index 2 where the lengths begin. Rows the backward
     * loop never reaches get empty arrays.
     */
    public final byte[][] readByteArrays(int recordIndex) {
        byte[][] result = null;
        short[] squeezedArray = null;
        int[] header = new int[]{recordIndex, 0, 0, 0, 0};
        if ((squeezedArray = this.readPacked(header)) != null) {
            int i;
            int rows = header[1];
            int cols = header[2];
            if (cols == 0) {
                return new byte[rows][0];
            }
            int length = header[3];
            boolean squeezed = header[4] == 1;
            int stop = 0;
            if (squeezed) {
                stop = rows;
            }
            int ib = 0;
            result = new byte[rows][];
            // rows are filled from the end; squeezed data starts with one length per row
            i = length;
            while (i > stop) {
                if (ib == 0) {
                    --rows;
                    ib = squeezed ? squeezedArray[rows] : cols;
                    result[rows] = new byte[ib];
                }
                if (ib > 0) {
                    result[rows][--ib] = (byte) squeezedArray[--i];
                }
            }
            while (rows > 0) {
                --rows;
                result[rows] = new byte[0];
            }
        }
        return result;
    }

    /**
     * Same decoding as readByteArrays, but each value keeps its full 16 bits.
     */
    public final short[][] readShortArrays(int recordIndex) {
        short[][] result = null;
        short[] squeezedArray = null;
        int[] header = new int[]{recordIndex, 0, 0, 0, 0};
        if ((squeezedArray = this.readPacked(header)) != null) {
            int i;
            int rows = header[1];
            int cols = header[2];
            if (cols == 0) {
                return new short[rows][0];
            }
            int length = header[3];
            boolean squeezed = header[4] == 1;
            int stop = 0;
            if (squeezed) {
                stop = rows;
            }
            int ib = 0;
            result = new short[rows][];
            // rows are filled from the end; squeezed data starts with one length per row
            i = length;
            while (i > stop) {
                if (ib == 0) {
                    --rows;
                    ib = squeezed ? squeezedArray[rows] : cols;
                    result[rows] = new short[ib];
                }
                if (ib > 0) {
                    result[rows][--ib] = squeezedArray[--i];
                }
            }
            while (rows > 0) {
                --rows;
                result[rows] = new short[0];
            }
        }
        return result;
    }

    /**
     * Returns null for a missing record or a single zero byte. Record layout: a chunk count, then
     * per chunk a big-endian 2-byte size, a type byte, four inline type bytes when that byte is
     * not positive, and size + 4 further bytes. Each rebuilt chunk is 12 + size bytes with its
     * length in the low two bytes only. A failure in Image.createImage yields null.
     */
    public final Image readImage(int recordIndex) {
        Image image = null;
        byte[] data = this.readRecord(recordIndex);
        if (data == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        int id = 0;
        int pngSize = 0;
        int numChunks = data[id++];
        // rebuild a PNG file from the stored chunks, adding signature, lengths, known chunk types and IEND
        byte[][] chunks = new byte[numChunks + 2][];
        chunks[0] = PNG_CHUNKS[0];
        chunks[numChunks + 1] = PNG_CHUNKS[5];
        for (int i = 1; i <= numChunks; ++i) {
            int size = (data[id++] & 255) << 8 | data[id++] & 255;
            byte type = data[id++];
            chunks[i] = new byte[12 + size];
            chunks[i][2] = (byte) (chunks[i][2] | size >>> 8);
            chunks[i][3] = (byte) (chunks[i][3] | size & 255);
            if (type > 0) {
                System.arraycopy(PNG_CHUNKS[type], 0, chunks[i], 4, 4);
            } else {
                System.arraycopy(data, id, chunks[i], 4, 4);
                id += 4;
            }
            // The 4 bytes after the chunk data fill the CRC slot that ends every PNG chunk.
            System.arraycopy(data, id, chunks[i], 8, size + 4);
            id += size + 4;
        }
        for (id = 0; id < numChunks + 2; ++id) {
            pngSize += chunks[id].length;
        }
        byte[] png = new byte[pngSize];
        int p = 0;
        for (id = 0; id < numChunks + 2; ++id) {
            System.arraycopy(chunks[id], 0, png, p, chunks[id].length);
            p += chunks[id].length;
        }
        try {
            image = Image.createImage(png, 0, pngSize);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Little-endian: the byte at index + length - 1 is most significant and keeps its sign, while
     * lower bytes are masked to 0-255. Example: {16, 0, 0} gives 16, and {-1, -1, -1} gives -1.
     */
    public final int bytesToInt(byte[] data, int index, int length) {
        int result = 0;
        int i = length;
        while (--i >= 0) {
            result = result << 8 | data[i + index] & (i == length - 1 ? -1 : 255);
        }
        return result;
    }

    /**
     * Returns null when closed, out of range, on a read error, or when only the prefix byte is
     * present. The stream only moves forward: a record at or before currentIndex reopens
     * sourceName and resets currentIndex to -1. A later record first skips the bytes in between;
     * reading record 3 after record 0 skips offsets[3] - offsets[1] bytes.
     */
    public byte[] readRecord(int recordIndex) {
        try {
            if (this.stream == null || recordIndex < 0 || recordIndex >= this.count) {
                return null;
            }
            if (recordIndex <= this.currentIndex) {
                if (this.sourceName == null) {
                    return null;
                }
                this.openResource(this.sourceName);
            }
            int remain = this.offsets[recordIndex + 1] - this.offsets[recordIndex];
            if (recordIndex > this.currentIndex + 1) {
                int skip = this.offsets[recordIndex] - this.offsets[this.currentIndex + 1];
                this.position = (int) (this.position + this.stream.skip(skip));
            }
            this.currentIndex = recordIndex;
            // The prefix byte counts toward the record length, so a one-byte record has no
            // payload.
            if (this.flags > 0) {
                this.prefixByte = this.stream.read();
                ++this.position;
                if (--remain == 0) {
                    return null;
                }
            }
            byte[] buf = new byte[remain];
            this.position += this.readFully(buf);
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Zero while no stream is open, even though count is kept after close.
     */
    public final int getCount() {
        if (this.stream == null) {
            return 0;
        }
        return this.count;
    }

    /**
     * Returns null for a missing record or a lone zero byte. The first two bytes are skipped and
     * each following pair, read by bytesToInt, becomes one character, so a 6-byte record gives 2
     * characters.
     */
    public final String readString(int recordIndex) {
        byte[] data = this.readRecord(recordIndex);
        if (data == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        // characters are stored as XOR-masked 16-bit values after a 2-byte prefix
        char[] chars = new char[data.length / 2 - 1];
        for (int i = 1; i < data.length / 2; ++i) {
            chars[i - 1] = (char) (this.bytesToInt(data, i << 1, 2) ^ 43690);
        }
        return new String(chars);
    }

    /**
     * Record text is a count, optionally followed by "|"-separated items: "2|ab|cd" gives {"ab",
     * "cd"}, a bare "3" gives three nulls, and "0" gives null. A non-numeric count makes parseInt
     * throw NumberFormatException.
     */
    public final String[] readStringArray(int recordIndex) {
        int n;
        int id2;
        String thisString = this.readString(recordIndex);
        if (thisString == null) {
            return null;
        }
        int delt = thisString.indexOf("|");
        if (delt < 0) {
            return (n = Integer.parseInt(thisString)) > 0 ? new String[n] : null;
        }
        n = Integer.parseInt(thisString.substring(0, delt));
        String[] list = new String[n];
        int id = delt + 1;
        int i = 0;
        while (i < n) {
            // The last item has no trailing "|", so indexOf returns -1 and the rest of the string
            // is taken.
            list[i] = (id2 = thisString.indexOf("|", id)) > 0 ? thisString.substring(id, id2) : thisString.substring(id);
            ++i;
            id = id2 + 1;
        }
        return list;
    }

    // decodes a run-length packed short table; header receives rows, cols, length and the squeezed flag
    private final short[] readPacked(int[] header) {
        byte[] data = this.readRecord(header[0]);
        if (data == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        int i = 0;
        int pos = 0;
        int rows = 0;
        int cols = 0;
        boolean isPacked = false;
        int d = 0;
        // The first 4 bytes, big-endian, hold rows in the upper 16 bits, the squeezed flag in bit
        // 15 and cols in the low 15 bits.
        for (pos = 0; pos < 4; ++pos) {
            d = d << 8 | data[pos] & 255;
        }
        rows = d >>> 16;
        cols = d & 32767;
        if (cols == 0) {
            header[1] = rows;
            header[2] = 0;
            header[3] = 0;
            header[4] = 0;
            return new short[0];
        }
        isPacked = (d & 32768) > 0;
        // A squeezed table stores rows lengths followed by cols values, while a full one stores
        // rows * cols values.
        int amount = isPacked ? rows + cols : rows * cols;
        short[] result = new short[amount];
        int ic = 0;
        nextValue:
        while (ic < amount) {
            // Any byte other than -128 is one signed literal, so literals range from -127 to 127.
            int b = data[pos++];
            if (b != -128) {
                result[ic++] = (short) b;
                continue;
            }
            // After the -128 escape, a big-endian 16-bit word gives the run kind in its top 4 bits
            // and a count of 0 to 4095 in its low 12 bits.
            b = data[pos++] << 8 | data[pos++] & 255;
            int compLen = b & 4095;
            switch (b >> 12) {
                // Kind 1: count raw big-endian 16-bit values follow.
                case 1: {
                    i = 0;
                    do {
                        if (i++ >= compLen) {
                            continue nextValue;
                        }
                        result[ic] = (short) (data[pos++] << 8);
                        result[ic++] |= data[pos++] & 255;
                    } while (true);
                }
                // Kind 2: one signed byte is repeated count times; bytes -128, 32, 5, 7 write 7
                // five times.
                case 2: {
                    b = data[pos++];
                    break;
                }
                // Any other kind: one 16-bit value is repeated count times.
                default: {
                    b = (short) (data[pos++] << 8) | data[pos++] & 255;
                }
            }
            i = 0;
            do {
                if (i++ >= compLen) {
                    continue nextValue;
                }
                result[ic++] = (short) b;
            } while (true);
        }
        header[1] = rows;
        header[2] = cols;
        header[3] = amount;
        header[4] = isPacked ? 1 : 0;
        return result;
    }

    // reads until buf is full, since a single read may return fewer bytes than asked
    private final int readFully(byte[] buf) throws Exception {
        new DataInputStream(this.stream).readFully(buf);
        return buf.length;
    }

    /**
     * Header in 3-byte units: an optional flag unit whose middle byte is -1 and whose outer bytes
     * form flags, then a little-endian count of offsets, then the offsets. count is decremented at
     * the end, so 5 stored offsets describe 4 records.
     */
    private final void readHeader(int unitSize) throws Exception {
        if (this.offsets != null) {
            this.offsets = null;
        }
        byte[] head = new byte[unitSize];
        this.position += this.readFully(head);
        if (head[1] == -1) {
            this.flags = (head[0] << 8 & 65280) | head[2] & 255;
            this.position += this.readFully(head);
        } else {
            this.flags = 0;
        }
        this.count = this.bytesToInt(head, 0, unitSize);
        byte[] data = new byte[this.count * unitSize];
        this.offsets = new int[this.count];
        this.position += this.readFully(data);
        int i = 0;
        while (i < this.count) {
            this.offsets[i] = this.bytesToInt(data, i * unitSize, unitSize);
            ++i;
        }
        --this.count;
    }
}
