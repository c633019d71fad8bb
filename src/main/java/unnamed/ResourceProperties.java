/*
 * Reads a key=value text resource into a table on the first get and answers lookups from it. load
 * reads a key with readKey, then the rest of the line with readValue, which decodes UTF-8 by hand.
 * Both are trimmed, and non-empty keys are stored. Any exception during load sets failed and
 * clears the table, so every later get returns the empty string without reading again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import multime.MultiME;

public final class ResourceProperties {
    private boolean loaded;
    private boolean endOfFile;
    private boolean failed;
    private Hashtable values;
    private StringBuffer buffer;
    private String resourcePath;

    public ResourceProperties(String filePath) {
        buffer = new StringBuffer();
        endOfFile = false;
        loaded = false;
        failed = false;
        resourcePath = filePath;
    }

    public String get(String key) {
        // A missing key and a key with an empty value both give "", so callers cannot tell them
        // apart.
        if (!(loaded) && !(load())) {
            return
                    "";
        }
        String value;
        if ((value = (String) values.get(key)) == null) {
            return "";
        }
        return value;
    }

    private void reset() {
        values = null;
        loaded = false;
        endOfFile = true;
        buffer = null;
    }

    public boolean load() {
        DataInputStream is = null;
        try {
            if (failed) {
                return false;
            }
            InputStream iStream;
            // A missing resource returns false without setting failed, so the next get tries to
            // open it again.
            if ((iStream = openResource()) == null) {
                return false;
            }
            is = new DataInputStream(iStream);
            values = new Hashtable();

            endOfFile = false;
            buffer = new StringBuffer();

            // Example: the line "  name = Bob \r" stores "Bob" under "name". A later duplicate key
            // replaces the earlier value, and a last line without a newline is still stored.
            String key = readKey(is);
            while (key != null) {
                key = key.trim();
                if (key.length() > 0) {
                    String value;
                    if ((value = readValue(is)) != null) {
                        values.put(key, value.trim());
                    }
                }
                key = readKey(is);
            }

            is.close();
            loaded = true;
            return true;
        } catch (Exception e) {
            failed = true;
            reset();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private InputStream openResource() {
        if (failed) {
            return null;
        }
        return MultiME.getResourceAsStream(this.getClass(), resourcePath, "db");
    }

    // Reads characters up to '=' or the end of the line. A line without '=' gives "", so it is
    // skipped like a blank line and the next line is read as a key again.
    private String readKey(DataInputStream is) throws IOException {
        if (endOfFile) {
            return null;
        }
        buffer.setLength(0);
        int c;
        // Bytes become chars one to one, so keys are not UTF-8 decoded; a zero byte also ends the
        // key.
        while (((c = is.read()) > 0) && (c != 10) && (c != 61)) {
            buffer.append((char) c);
        }
        // End of input discards any partial key, so a last line that reaches end of input before
        // any '=' is ignored.
        if (c == -1) {
            endOfFile = true;
            return null;
        }
        return c == 10 ? "" : buffer.toString();
    }

    private String readValue(InputStream is) throws IOException {
        if (endOfFile) {
            return null;
        }
        buffer.setLength(0);
        int b;
        // The value runs to a newline or end of input; a carriage return before the newline stays
        // until load trims it.
        while (((b = is.read()) > 0) && ((b != 10))) {
            int c = b & 0xFF;
            switch (c >> 4) {
                case 0x0:
                case 0x1:
                case 0x2:
                case 0x3:
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                    // 0xxxxxxx
                    buffer.append((char) c);
                    break;
                // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                case 0xC:
                case 0xD:
                    // 110x xxxx  10xx xxxx
                    int char2 = readByte(is);
                    if ((char2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    buffer.append((char) (((c & 0x1F) << 6) |
                            ((char2 & 0x3F) << 0)));
                    break;
                // Example: bytes 0xE2 0x82 0xAC give (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                case 0xE:
                    // 1110 xxxx  10xx xxxx  10xx xxxx
                    int char2a = readByte(is);
                    int char3 = readByte(is);
                    if (((char2a & 0xC0) != 0x80) ||
                            ((char3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException();
                    }
                    buffer.append((char) (((c & 0x0F) << 12) |
                            ((char2a & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0)));
                    break;
                // A stray continuation byte or a lead byte of 0xF0 or above is rejected, since one
                // char holds at most 0xFFFF.
                default:
                    // 10xx xxxx,  1111 xxxx
                    throw new UTFDataFormatException();
            }
        }
        return buffer.toString();
    }

    private int readByte(InputStream is) throws IOException, UTFDataFormatException {
        int i;
        // Running out of input or meeting a newline in the middle of a sequence rejects the value,
        // which makes load fail.
        if (((i = is.read()) < 0) || (i == 10)) {
            endOfFile = true;
            throw new UTFDataFormatException();
        }
        return i;
    }

    static {
        MultiME.classLoaded("db");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("db");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
