/*
 * Keeps cache entries in memory through the parent Cache and also appends each put to a file as a
 * record holding an int byte count followed by a serialized key and value. The constructor replays
 * the file into memory under a shared lock. If a record is truncated or will not deserialize, or
 * the file cannot be read, it deletes the file and, unless read-only, rewrites only the entries
 * that loaded. put writes through under an exclusive lock, and read-only mode or a null file name
 * keeps it memory-only.
 */
package seed.minerva.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

/**
 * A cache which stores its data in memory (using the super.Cache implementation) as well
 * as to a local file.
 */


public class CacheFile extends Cache {

    private static final long serialVersionUID = 1L;
    /**
     * The name of the file to which cache items will be written.
     * @serial
     */
    private String fileName;

    /**
     * When true, the file is still loaded, but writeItem appends nothing and the constructor never
     * rewrites a damaged file.
     */
    private boolean readOnly;

    /**
     * Constructor.
     * @param fileName The file to read and write cache entries
     */
    public CacheFile(String fileName) {
        this(fileName, false);
    }

    public CacheFile(String fileName, boolean readOnly) {

        // A null name with read-only returns at once, leaving an empty cache that lives only in
        // memory.
        if (fileName==null && readOnly) {
            return;
        }

        MidaRen.makePath(fileName);
        this.fileName = fileName;
        this.readOnly = readOnly;
        int i = 0;
        FileLock lock = null;
        FileInputStream fin = null;
        DataInputStream din = null;
        // Set whenever loading was incomplete, which triggers the delete-and-rewrite step at the
        // end.
        boolean rewrite = false;

        try {

            fin = new FileInputStream(fileName);
            din = new DataInputStream(fin);
            // A shared lock over the whole file lets readers load together, while writeItem's
            // exclusive lock waits until loading is done.
            lock = fin.getChannel().lock(0L, Long.MAX_VALUE, true);

            // The do-while always tries one record, so an existing empty file makes readInt fail
            // with an end-of-file IOException, which is handled like an unreadable file.
            do {

                try {

                    byte[] data = null;
                    int size = din.readInt();
                    int bytesRead = 0;

                    if (size > 0) {
                        data = new byte[size];
                        bytesRead = din.readNBytes(data, 0, size);
                    }

                    // A short read, such as a size of 500 with only 320 bytes left, means the last
                    // append was cut off, so reading stops and the file is marked for rewrite.
                    if (bytesRead != size) {
                        System.err.println(  "WARNING: Error reading from cache file '" + fileName + "'. "
                                + "Next chunk size is "
                                + "reported as " + size + " bytes but only read " + bytesRead + " bytes."
                                + " Truncating and abandoning cache.");
                        rewrite = true;
                        break;
                    }

                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    // Each record gets its own ObjectInputStream, matching the fresh
                    // ObjectOutputStream that writeItem creates for every record, because each
                    // stream begins with its own header.
                    ObjectInputStream oin = new ObjectInputStream(bin);
                    Cache.Key key = (Cache.Key) oin.readObject();
                    Object value = oin.readObject();
                    // Uses super.put so replayed entries go only into memory; this.put would
                    // append them again to the file being read.
                    super.put(key, value);
                    oin.close();
                    bin.close();
                    i++;

                } catch (InvalidClassException e) {
                    System.err.println(
                        "WARNING: Unable to load " + i + "'th key/value pair from cache file '" + fileName + "'\n"
                        + "Class type mismatches local copy, ignoring cache entry. "
                        + "Exception message was: " + e.getMessage()
                    );
                    rewrite = true;
                } catch (ClassNotFoundException e) {
                    System.err.println(
                        "WARNING: Unable to load " + i + "'th key/value pair from cache file '" + fileName + "'\n"
                        + "Class type does not exist locally, ignoring cache entry. "
                        + "Exception message was: " + e.getMessage()
                    );
                    rewrite = true;
                }

            } while (fin.available() > 0);

        } catch (FileNotFoundException err) {
            if (Integer.parseInt(SettingsManager.defaultGlobal().getProperty("minerva.logLevel", "0")) > 1)
                System.out.println("No cache file '" + fileName + "', Starting new cache.");
            // Drops any entries loaded before the failure.
            this.clear();
            rewrite = true;
        } catch (IOException err) {
            System.err.println("WARNING: Error opening '" + fileName + "', starting new cache.");
            err.printStackTrace();
            this.clear();
            rewrite = true;
        }

        if (lock != null)
            try { lock.release(); } catch (IOException e) { e.printStackTrace(); }
        if (din != null)
            try { din.close(); } catch (IOException e) {}
        if (fin != null)
            try {fin.close(); } catch (IOException e) {}

        if (rewrite  && !readOnly) {
            System.err.println("Due to cache load failue, rewriting successfully loaded items to new cache file and restarting cache from scratch.");
            // Copies the entries first because clear() empties map, then deletes the file so that
            // each put below appends a fresh record, leaving a file that holds only the entries
            // that deserialized.
            Map<Key, Object> loaded = new HashMap<Key, Object>(map);
            clear();
            new File(fileName).delete();
            for ( Map.Entry<Key, Object> item : loaded.entrySet() )
                put(item.getKey(), item.getValue());
        }

    }

    /**
     * Same as Cache.put(), but writes the key and value to file as well.
     * @param key The key.
     * @param value The value.
     */
    public void put(Key key, Object value) {
        super.put(key, value);
        writeItem(key, value);
    }

    /**
     * Serializes into memory first so the record can be prefixed with its exact byte length.
     */
    private void writeItem(Key key, Object value) {

        if ( fileName == null || readOnly )
            return;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(bos);
            oout.writeObject(key);
            oout.writeObject(value);
            oout.flush();
            oout.close();
            bos.close();
            byte[] data = bos.toByteArray();

            // Opens in append mode, so each put adds a record after the existing ones.
            FileOutputStream fout = new FileOutputStream(fileName, true);
            try {
                FileLock lock = fout.getChannel().lock();
                DataOutputStream dout = new DataOutputStream(fout);
                // The length prefix is what the constructor's readInt uses to split the records.
                dout.writeInt(data.length);
                dout.write(data);
                lock.release();
                dout.close();
            } finally {
                fout.close();
            }
        } catch (IOException e) {
            // On failure the entry stays in memory but is missing from the file.
            System.out.println("WARNING: Unable to write to cache file '" + fileName + "'. Not caching.");
            e.printStackTrace();
        }

    }


    /**
     * Same as Cache.clear(). Does not remove the cache file from disk.
     */
    public void clear() {
        super.clear();
    }

    /**
     * Not supported. Throws RuntimeException.
     */
    public void addProperty(String name, Object value) {
        throw new RuntimeException("Properties not supported");
    }

    /**
     * Not supported. Throws RuntimeException.
     */
    public void removeProperty(String name) {
        throw new RuntimeException("Properties not supported");
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Only changes where later puts write, and does not reload or move existing entries.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    /**
     * Affects only later puts, and the file already loaded is left untouched.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
