/*
 * Holds a fixed table of encoded strings that remain unreadable until setKey decodes them in
 * place. Decoding XORs each entry with the decimal digits of a key number, walking each entry from
 * its end, and getString then reads entries by index. XOR undoes itself, so applying the same key
 * twice restores the encoded form; setKey therefore belongs exactly once after each load of the
 * table.
 */
package unnamed;

import multime.MultiME;

/**
 * This is string table, it contains encoded strings.
 * If you need to get string from table, use getString(int).
 */
public final class StringTable {
    /** table of encoded strings */
    private static String[] strings;

    static {
        MultiME.classLoaded("");
        strings = new String[]{"", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                ""};
    }
    
    /**
     * The key bytes are the decimal text of the number, e.g. 305 gives the three bytes of "305",
     * so there is always at least one key byte.
     */
    public static void setKey(int keyNumber) {
        applyKey(String.valueOf(keyNumber).getBytes());
    }

    /**
     * An index at or beyond the table length gives an empty string rather than an error; a
     * negative index still throws.
     */
    public static String getString(int number) {
        if (number < strings.length) {
            return strings[number];
        }
        else {
            return "";
        }
    }

    /** Decodes every entry of the table with the key */
    private static void applyKey(byte[] key) {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = xorDecode(key, strings[i].getBytes());
        }
    }

    /**
     * Key bytes are applied from the last encoded byte backwards, and the key restarts at its
     * first byte every nKeyLen bytes; inserting at the front keeps the output in the original
     * order. Example: five bytes e0..e4 with key k0,k1 give e0^k0, e1^k1, e2^k0, e3^k1, e4^k0.
     */
    private static String xorDecode(byte[] keyData, byte[] encodedData) {
        int nLen  = encodedData.length;
        int nKeyLen  = keyData.length;
        
        StringBuffer buf = new StringBuffer(nLen);

        int nKeyPos = 0;
        for(int i=nLen-1; i >= 0; ) {
              while ((nKeyPos<nKeyLen) && (i >= 0)) {
                  // Each byte is widened to a char before the XOR, so a byte above 127 becomes a
                  // char near 0xFFFF.
                  buf.insert(0, (char)(((char)encodedData[i--]) ^ keyData[nKeyPos++]));
              }
              nKeyPos = 0;
          }
    
        return buf.toString();
    }

    /** Re-runs the static initialization */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        // Reloads the encoded form, so any earlier setKey is undone and must be repeated.
        strings = new String[]{"", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "",
                ""};
    }

    public static void staticSuperCleaningRoutine() {
        // After this, getString and setKey fail with a NullPointerException until
        // staticClinitSuperClone rebuilds the table.
        strings = null;
    }
}
