/*
 * Maps file paths under an RMS root onto MIDP record stores, one store per file, with an index of
 * (store name, path) pairs kept as a single record in the "FatRms" store. Most path operations cut
 * the root prefix off the path, load the index into entries if needed, and look up the store name
 * with findEntryName. That lookup also records the matching position in entryIndex, which a later
 * replace or remove depends on. File contents sit in the first record of their own store as a
 * marker byte 80, an int length and the bytes, while create writes a one-byte record with marker
 * 70 instead. Every index change goes through saveEntry or saveEntries, which rewrite the FatRms
 * record and then clear entries so the next call reads it back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.MultiME;

public final class RmsFileStorage implements FileStorage {
   /**
    * Six, one more than the length of "RMS:/"; path, dirPrefix and the arguments of moveTo all
    * lose this many leading characters.
    */
   private final int prefixLength = "RMS:/".length() + 1;
   private String path;
   /**
    * Directory part of the current path with the prefix cut; list, delete, relocate and addChild
    * compare index paths against it.
    */
   private String dirPrefix;
   // the time in the name of the last new record store
   private static long lastStoreTime;
   // each entry is {record store name, path}; the index itself lives in the "FatRms" store
   private Vector entries = null;
   /**
    * Position of the last match found by findEntryName; a miss does not reset it, so it is only
    * meaningful right after a successful lookup.
    */
   private int entryIndex = -1;
   /**
    * Only stored and returned by getReadOnly; no method here that writes consults it.
    */
   private boolean readOnly = false;
   static {
      // Reports to MultiME with the same "gb" tag that every record store call in this class
      // passes.
      MultiME.classLoaded("gb");
   }

   public RmsFileStorage() {
      // entries is always null at this point, so the index is read from FatRms during
      // construction.
      if(this.entries == null) {
         this.loadEntries();
      }

      // Path-based methods cut prefixLength characters off path, so with this empty value they
      // throw until setPath is called.
      this.path = "";
      this.dirPrefix = "";
   }

   public final void setPath(String path) {
      this.path = path;
      // The directory returned by getDirectory must be at least six characters long or substring
      // throws.
      this.dirPrefix = PathUtils.getDirectory(this.path).substring(this.prefixLength);
   }

   public final String getPath() {
      return this.path;
   }

   public final long getAvailableSize() {
      // Stays -1 when FatRms does not exist yet, since it is opened without create, or when
      // opening fails.
      long available = -1L;
      RecordStore store = null;

      try {
         store = MultiME.openRecordStore("FatRms", false, "gb");
         available = store.getSizeAvailable();
      } catch(RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch(Exception e) {
               ;
            }
         }

      }

      return available;
   }

   public final boolean delete() {
      if(this.entries == null) {
         this.loadEntries();
      }

      // A trailing '/' marks a directory; a directory whose prefix still starts an index path
      // with more than one character left is refused.
      String relativePath = this.path.substring(this.prefixLength);
      if(PathUtils.endsWith(relativePath, '/')) {
         int count = this.entries.size();

         for(int i = 0; i < count; ++i) {
            Object[] entry = (Object[])this.entries.elementAt(i);
            String entryPath = (String)entry[1];
            if(entryPath.indexOf(this.dirPrefix) == 0) {
               // a directory that still holds entries is not deleted
               if(entryPath.substring(this.dirPrefix.length()).length() > 1) {
                  return false;
               }
            }
         }
      }

      String storeName;
      // findEntryName also sets entryIndex to the match, which the removal below relies on.
      if(!(storeName = this.findEntryName(relativePath)).equals("-")) {
         try {
            MultiME.deleteRecordStore(storeName, "gb");
            // entryIndex was set by the successful lookup above, so the entry is removed and the
            // result of saving the index becomes the result.
            if(this.entryIndex != -1) {
               this.entries.removeElementAt(this.entryIndex);
               return this.saveEntries();
            }

            return true;
         } catch(RecordStoreNotFoundException e) {
            ;
         } catch(RecordStoreException e) {
            ;
         }
      }

      return false;
   }

   public final long getTotalSpace(boolean includeSubDirs) {
      return 0L;
   }

   public final boolean exists() {
      if(this.entries == null) {
         this.loadEntries();
      }

      RecordStore store = null;
      boolean found = false;
      String storeName;
      // A path with no index entry gives false without opening any store.
      if((storeName = this.findEntryName(this.path.substring(this.prefixLength))).equals("-")) {
         return false;
      } else {
         try {
            // Opened without create, so a store listed in the index but absent from RMS throws and
            // leaves found false.
            store = MultiME.openRecordStore(storeName, false, "gb");
            found = store != null;
         } catch(RecordStoreException e) {
            ;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch(Exception e) {
                  ;
               }
            }

         }

         return found;
      }
   }

   public final long getSize2() {
      if(this.entries == null) {
         this.loadEntries();
      }

      long size = -1L;
      RecordStore store = null;
      String storeName;
      if((storeName = this.findEntryName(this.path.substring(this.prefixLength))).equals("-")) {
         return -1L;
      } else {
         try {
            store = MultiME.openRecordStore(storeName, false, "gb");
            // The payload follows the marker byte and, in a data record, the int length; a store
            // holding only the marker record is empty.
            RecordEnumeration records;
            if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
               // A record from writeBytes with 10 payload bytes is 15 bytes long and gives 10; the
               // one-byte record from create gives max(-4, 0) = 0.
               size = Math.max(records.nextRecord().length - 5, 0);
            }
         } catch(RecordStoreException e) {
            ;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch(Exception e) {
                  ;
               }
            }

         }

         return size;
      }
   }

   public final boolean isDirectory() {
      // Always false, even for paths ending in '/'.
      return false;
   }

   public final boolean isReadable() {
      return true;
   }

   public final long getLastModified2() {
      if(this.entries == null) {
         this.loadEntries();
      }

      long lastModified = -1L;
      RecordStore store = null;
      String storeName;
      if((storeName = this.findEntryName(this.path.substring(this.prefixLength))).equals("-")) {
         return -1L;
      } else {
         try {
            store = MultiME.openRecordStore(storeName, false, "gb");
            // The RMS last-modified time of the file's own store; stays -1 if opening or reading
            // fails.
            lastModified = store.getLastModified();
         } catch(RecordStoreException e) {
            ;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch(Exception e) {
                  ;
               }
            }

         }

         return lastModified;
      }
   }

   public final String[] list() {
      if(this.entries == null) {
         this.loadEntries();
      }

      int found = 0;
      int count;
      // Sized to the entry count, the most distinct names there can be, then trimmed to found
      // below.
      String[] names = new String[count = this.entries.size()];

      for(int i = 0; i < count; ++i) {
         String name;
         Object[] entry = (Object[])this.entries.elementAt(i);
         String entryPath = (String)entry[1];
         // With dirPrefix "a/", an entry "a/b/c" adds the first segment of "b/c"; an empty segment
         // or a name already collected is skipped.
         if((name = PathUtils.getDirectory(entryPath)).startsWith(this.dirPrefix) && (name = PathUtils.getFirstSegment(entryPath.substring(this.dirPrefix.length()))).length() > 0 && !containsString(names, found, name)) {
            names[found++] = name;
         }
      }

      String[] result = new String[found];
      System.arraycopy(names, 0, result, 0, found);
      return result;
   }

   // A new store is named after the current time, or one past the last name if that is not
   // later, so two stores made in one millisecond get names of their own.
   private static String newStoreName() {
      // If the clock reads 1000 and the last name was 1000, the new name is "1001" and
      // lastStoreTime becomes 1001.
      lastStoreTime = Math.max(System.currentTimeMillis(), lastStoreTime + 1L);
      return String.valueOf(lastStoreTime);
   }

   /**
    * Only the first count slots are searched, since list fills names from the front; null slots
    * are skipped.
    */
   private static boolean containsString(String[] values, int count, String value) {
      // A null array or value, or an empty array, gives false.
      if(values != null && value != null && values.length >= 1) {
         for(int i = 0; i < count; ++i) {
            if(values[i] != null && value.equals(values[i])) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public final String[] listRoots() {
      String[] roots;
      (roots = new String[1])[0] = "RMS:/";
      return roots;
   }

   public final boolean create() {
      if(this.entries == null) {
         this.loadEntries();
      }

      boolean created = false;
      RecordStore store = null;
      // Registers the directory of path rather than path itself.
      String relativePath = PathUtils.getDirectory(this.path).substring(this.prefixLength);
      // Already indexed: nothing is written and true is returned.
      if(this.findEntryName(relativePath).equals("-")) {
         // a new record store is named after the current time
         String storeName = newStoreName();
         Object[] entry;
         (entry = new Object[2])[0] = storeName;
         entry[1] = relativePath;

         try {
            try {
               if((store = MultiME.openRecordStore(storeName, true, "gb")) != null) {
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  (new DataOutputStream(bytes)).writeByte(70);
                  store.addRecord(bytes.toByteArray(), 0, bytes.size());
                  created = true;
               }
            } catch(IOException e) {
               created = false;
            } catch(RecordStoreException e) {
               created = false;
            }
         } finally {
            // The index entry is saved only after the store and its record exist, so a failed open
            // or add adds no entry; a failed save turns the result false.
            if(created) {
               created = this.saveEntry(entry, -1);
            }

            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch(Exception e) {
                  ;
               }
            }

         }

         return created;
      } else {
         return true;
      }
   }

   public final long getStoreSize2() {
      return -1L;
   }

   public final byte[] readBytes() {
      if(this.entries == null) {
         this.loadEntries();
      }

      RecordStore store = null;
      byte[] data = null;
      String storeName;
      if((storeName = this.findEntryName(this.path.substring(this.prefixLength))).equals("-")) {
         return null;
      } else {
         try {
            store = MultiME.openRecordStore(storeName, false, "gb");
            store.getSizeAvailable();
            RecordEnumeration records;
            // Only the first record is read; a store with no records yields null.
            if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
               byte[] record = records.nextRecord();
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream input = new DataInputStream(bytes);
               // data records start with the marker byte 80, followed by the length
               if(input.readUnsignedByte() != 80) {
                  return null;
               }

               // A negative length throws NegativeArraySizeException, caught below, so null is
               // returned; read fills at most the bytes left in the record.
               int length = input.readInt();
               data = new byte[length];
               input.read(data);
            }
         } catch(IOException e) {
            ;
         } catch(RuntimeException e) {
            ;
         } catch(RecordStoreException e) {
            ;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch(Exception e) {
                  ;
               }
            }

         }

         return data;
      }
   }

   public final boolean writeBytes(byte[] data) {
      // A null array throws NullPointerException here before any store is touched.
      return this.writeBytes(data, 0, data.length);
   }

   public final boolean writeBytes(byte[] data, int offset, int length) {
      if(this.entries == null) {
         this.loadEntries();
      }

      boolean written = false;
      RecordStore store = null;
      Object[] entry = null;
      boolean isNew = false;
      String relativePath = this.path.substring(this.prefixLength);
      String storeName;
      // No index entry: a fresh time-based store name and a pending entry are prepared, and the
      // entry is saved only after the data is written.
      if((storeName = this.findEntryName(relativePath)).equals("-")) {
         isNew = true;
         storeName = newStoreName();
         entry = new Object[2];
         entry[0] = storeName;
         entry[1] = relativePath;
      }

      try {
         // an existing store is dropped and written anew
         if(!isNew) {
            // Deleting and then reopening with create gives an empty store under the same name, so
            // the index entry stays valid and is not rewritten.
            MultiME.deleteRecordStore(storeName, "gb");
         }
      } catch(RecordStoreNotFoundException e) {
         ;
      } catch(RecordStoreException e) {
         ;
      }

      try {
         try {
            // For 3 data bytes the record is 8 bytes long: marker 80, the int 3, then the data.
            if((store = MultiME.openRecordStore(storeName, true, "gb")) != null) {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream output;
               (output = new DataOutputStream(bytes)).writeByte(80);
               output.writeInt(length);
               output.write(data, offset, length);
               store.addRecord(bytes.toByteArray(), 0, bytes.size());
               written = true;
            }
         } catch(IOException e) {
            written = false;
         } catch(RecordStoreException e) {
            written = false;
         }
      } finally {
         // Only a new file adds an index entry; the result becomes false if the index cannot be
         // saved.
         if(written && isNew) {
            written = this.saveEntry(entry, -1);
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch(Exception e) {
               ;
            }
         }

      }

      return written;
   }

   /**
    * No effect; isReadable always reports true.
    */
   public final void setReadable(boolean readable) {
   }

   public final void setWritable(boolean writable) {
   }

   public final long getStoreSize() {
      long size = -1L;
      RecordStore store = null;

      try {
         // Opened with create, unlike in getAvailableSize, so a missing FatRms is made empty, and
         // getRecordSize(1) then throws, leaving -1.
         store = MultiME.openRecordStore("FatRms", true, "gb");
         size = store.getRecordSize(1);
      } catch(RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch(Exception e) {
               ;
            }
         }

      }

      return size;
   }

   public final boolean addChild(String name) {
      if(this.entries == null) {
         this.loadEntries();
      }

      // A trailing '/' renames the directory in every matching entry; otherwise only this file's
      // entry is renamed within its directory.
      if(PathUtils.endsWith(this.path, '/')) {
         return this.relocate(name);
      } else {
         String storeName;
         if(!(storeName = this.findEntryName(this.path.substring(this.prefixLength))).equals("-")) {
            Object[] entry;
            (entry = new Object[2])[0] = storeName;
            // With dirPrefix "a/" and name "n.txt", the entry's path becomes "a/n.txt" while its
            // store name and data stay the same.
            entry[1] = this.dirPrefix + name;
            // entryIndex from the lookup above marks the old entry to replace.
            return this.saveEntry(entry, this.entryIndex);
         } else {
            return false;
         }
      }
   }

   private boolean relocate(String name) {
      if(this.entries == null) {
         this.loadEntries();
      }

      Vector renamed = new Vector();
      int count = this.entries.size();

      for(int i = 0; i < count; ++i) {
         Object[] entry = (Object[])this.entries.elementAt(i);
         String entryPath = (String)entry[1];
         // Gives the store name of the first entry with this path, which is this entry's own when
         // paths are distinct; it also moves entryIndex.
         String storeName = this.findEntryName(entryPath);
         if(entryPath.indexOf(this.dirPrefix) == 0) {
            // Every path starting with dirPrefix has its text after the prefix length kept and the
            // new name put under the prefix's parent; other paths are copied unchanged.
            String parent = PathUtils.getParent(this.dirPrefix);
            // If getParent gives "a/" for dirPrefix "a/old/" and name is "new/", then
            // "a/old/x.txt" becomes "a/new/x.txt".
            entryPath = entryPath.substring(this.dirPrefix.length());
            entryPath = parent + name + entryPath;
         }

         (entry = new Object[2])[0] = storeName;
         entry[1] = entryPath;
         renamed.addElement(entry);
      }

      // The rebuilt list replaces entries only after sorting, and saveEntries then writes it and
      // clears entries.
      VectorSort.sort(renamed, 0, renamed.size());
      this.entries = renamed;
      return this.saveEntries();
   }

   public final boolean renameTo(String from, String to) {
      // Always refuses; index paths change only through moveTo and addChild.
      return false;
   }

   public final boolean moveTo(String from, String to) {
      // Only the index entry changes; the store and its data stay put, and this object's path is
      // not updated.
      from = from.substring(this.prefixLength);
      to = to.substring(this.prefixLength);
      if(this.entries == null) {
         this.loadEntries();
      }

      String storeName;
      if(!(storeName = this.findEntryName(from)).equals("-")) {
         Object[] entry;
         (entry = new Object[2])[0] = storeName;
         entry[1] = to;
         // Replaces the entry at entryIndex, which the lookup of from has just set.
         return this.saveEntry(entry, this.entryIndex);
      } else {
         return false;
      }
   }

   /**
    * replaceIndex -1 appends; any other value removes that position first. The list is sorted
    * before each save, and the save clears entries, so an index taken before this call is stale
    * afterwards.
    */
   private boolean saveEntry(Object[] entry, int replaceIndex) {
      if(replaceIndex != -1) {
         this.entries.removeElementAt(replaceIndex);
      }

      this.entries.addElement(entry);
      VectorSort.sort(this.entries, 0, this.entries.size());
      return this.saveEntries();
   }

   public final InputStream openInputStream() {
      ByteArrayInputStream stream = null;

      try {
         // If readBytes gives null or wrapping fails, the exception is caught and null is
         // returned.
         stream = new ByteArrayInputStream(this.readBytes());
      } catch(Exception e) {
         ;
      }

      return stream;
   }

   public final InputStream getInputStream() {
      // Always null; openInputStream is the method that returns data.
      return null;
   }

   private void loadEntries() {
      // entries becomes null when the index record has the wrong marker, and findEntryName then
      // reports every path as missing.
      this.entries = readEntries();
   }

   private boolean saveEntries() {
      // With entries null there is nothing to write, so false is returned.
      if(this.entries != null) {
         return writeEntries();
      }
      return false;
   }

   // rewrites the index store and tells whether it was written; the in-memory entries are
   // dropped and reloaded on next use
   private boolean writeEntries() {
      RecordStore store = null;
      boolean saved = false;

      try {
         // The index is a single record with marker 70, an int count and count pairs of UTF
         // strings. It is replaced in place, so a write that fails, say on a full store, keeps the
         // old index.
         store = MultiME.openRecordStore("FatRms", true, "gb");
         if(store == null) {
            return false;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeByte(70);
         // Two entries give a 5-byte header (marker and count), then each string as a two-byte
         // length followed by its UTF bytes.
         int count = this.entries.size();
         output.writeInt(count);

         for(int i = 0; i < count; ++i) {
            Object[] entry = (Object[])this.entries.elementAt(i);
            // Null fields are written as empty strings, so the stored count matches the pairs
            // written.
            output.writeUTF(entry[0] != null?(String)entry[0]:"");
            output.writeUTF(entry[1] != null?(String)entry[1]:"");
         }

         RecordEnumeration records;
         // The first record is overwritten when there is one, so the index stays a single record;
         // an empty store gets its first record added.
         if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
            store.setRecord(records.nextRecordId(), bytes.toByteArray(), 0, bytes.size());
         } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         }
         saved = true;
      } catch(IOException e) {
         ;
      } catch(RecordStoreException e) {
         ;
      } finally {
         // Clearing entries here forces the next caller to reload from the store, so memory
         // matches what was actually written, or the old index if writing failed.
         this.entries = null;
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch(Exception e) {
               ;
            }
         }

      }

      return saved;
   }

   private static Vector readEntries() {
      RecordStore store = null;
      Vector result = new Vector();

      try {
         // Opened without create, so when there is no FatRms store the exception is caught and an
         // empty list is returned.
         store = MultiME.openRecordStore("FatRms", false, "gb");
         store.getSizeAvailable();
         RecordEnumeration records;
         if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
            byte[] record = records.nextRecord();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input;
            // the index record starts with the marker byte 70
            if((input = new DataInputStream(bytes)).readUnsignedByte() != 70) {
               // A first record with a different marker gives null rather than an empty list.
               return null;
            }

            // A negative count reads nothing; a count larger than the record holds hits
            // EOFException, caught below, which keeps the pairs read so far.
            int count = input.readInt();

            for(int i = 0; i < count; ++i) {
               Object[] entry;
               (entry = new Object[2])[0] = input.readUTF();
               entry[1] = input.readUTF();
               result.addElement(entry);
            }
         }
      } catch(IOException e) {
         ;
      } catch(RuntimeException e) {
         ;
      } catch(RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch(Exception e) {
               ;
            }
         }

      }

      return result;
   }

   // returns the record store name for a path, or "-" when there is none
   private String findEntryName(String entryPath) {
      if(this.entries == null) {
         this.loadEntries();
      }

      if(this.entries != null) {
         int count = this.entries.size();

         for(int i = 0; i < count; ++i) {
            Object[] entry;
            // Exact string match on the path; the first match wins and its position goes to
            // entryIndex.
            if((entry = (Object[])this.entries.elementAt(i))[1].equals(entryPath)) {
               this.entryIndex = i;
               return (String)entry[0];
            }
         }

         // A miss leaves entryIndex unchanged.
         return "-";
      } else {
         return "-";
      }
   }

   public final void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public final boolean getReadOnly() {
      return this.readOnly;
   }

   public final boolean isOpen() throws IOException {
      return false;
   }

   public final boolean close(String name) throws IOException {
      return false;
   }

   public final void flush() throws IOException {
   }

   public final void close() throws IOException {
   }

   public final long getUsedSpace() throws IOException {
      return 0L;
   }

   public final long getFreeSpace() {
      return 0L;
   }

   /**
    * No streaming writer; data is written only through writeBytes, which replaces the whole
    * record.
    */
   public final OutputStream openOutputStream(long offset) throws IOException {
      return null;
   }

   public final void sync() throws IOException {
   }

   public static void staticSuperCleaningRoutine() {
   }

   public static void staticClinitSuperClone() {
      // Repeats the static initializer's call to MultiME.classLoaded with the same tag.
      MultiME.classLoaded("gb");
   }
}
