/*
 * Keeps a bounded set of keyed files on disk and drops the least recently used ones once the byte
 * total passes maxSize. Writers go through edit, which hands out one Editor per key at a time;
 * commit renames its temporary files into place, adds their bytes to size and trims, while abort
 * deletes them. Readers use get, which counts as a use and moves the key to the newest end.
 * Nothing reaches the journal until flush, so entries committed after the last flush are not found
 * again by a later open.
 */
package com.daldato.dl.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of files in one directory, capped at maxSize bytes. Entry "key" keeps value i in the
 * file "key.i"; an edit writes "key.i.tmp" until its commit. The journal lists the committed
 * entries, least recently used first, as written by flush.
 */
public class DiskLruCache {
    private static final String JOURNAL_FILE = "journal";
    private static final String MAGIC = "com.daldato.dl.utils.DiskLruCache";

    /**
     * Called only after a trim that deleted something; a trim that removed nothing does not call
     * it.
     */
    public interface TrimCallback {
        /**
         * trimSize: the bytes that one trim deleted.
         */
        void onTrimSize(int trimSize);
    }

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    /**
     * Bytes of the clean files the cache knows of, raised by journal reading and commits and
     * lowered by trims; trimToSize compares it with maxSize.
     */
    private long size = 0;
    private TrimCallback trimCallback;
    // access order: the eldest entry is the least recently used
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Finds again the entries that an earlier flush listed in directory; a journal of another
     * appVersion or valueCount empties the directory instead.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // Fails only when the directory is missing and cannot be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("can't create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        File journal = new File(directory, JOURNAL_FILE);
        // A missing journal leaves the cache empty, and files already in the directory are neither
        // listed nor counted in size. A journal with a wrong header clears the whole directory,
        // journal included.
        if (journal.exists() && !cache.readJournal(journal)) {
            File[] files = directory.listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        return cache;
    }

    /**
     * Reads the journal; false when it belongs to another version or value count.
     */
    private boolean readJournal(File journal) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(journal));
        try {
            // The first three lines must match what flush writes: MAGIC, then appVersion, then
            // valueCount, e.g. 1 and 2 for a version 1 cache with two values per key.
            if (!MAGIC.equals(reader.readLine())
                    || !String.valueOf(appVersion).equals(reader.readLine())
                    || !String.valueOf(valueCount).equals(reader.readLine())) {
                return false;
            }
            String line;
            // Each later line is a key. Keys whose value files are not all present are skipped,
            // and the rest enter the map in journal order, which keeps the least recently used
            // first.
            while ((line = reader.readLine()) != null) {
                Entry entry = new Entry(line.trim());
                if (entry.isComplete()) {
                    entry.readable = true;
                    entries.put(entry.key, entry);
                    size += entry.length();
                }
            }
            return true;
        } finally {
            reader.close();
        }
    }

    public synchronized void setTrimCallback(TrimCallback trimCallback) {
        this.trimCallback = trimCallback;
    }

    /**
     * Returns null while key is being edited.
     */
    public synchronized Editor edit(String key) {
        // A new key's entry is added at once but is not readable, so get returns null until
        // commit. A second edit of the same key returns null until the first editor commits or
        // aborts.
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            entries.put(key, entry);
        } else if (entry.editor != null) {
            return null;
        }
        entry.editor = new Editor(entry);
        return entry.editor;
    }

    /**
     * Returns null unless key was committed and its files are there.
     */
    public synchronized Snapshot get(String key) {
        Entry entry = entries.get(key);
        // The lookup also marks the key as most recently used, moving it away from the trim end; a
        // readable entry whose files are not all present still gives null.
        if (entry == null || !entry.readable || !entry.isComplete()) {
            return null;
        }
        return new Snapshot(entry);
    }

    /**
     * Writes the journal that open reads.
     */
    public synchronized void flush() throws IOException {
        // Written to journal.tmp and then renamed over the journal, so a failure while writing
        // leaves the previous journal as it was.
        File tmp = new File(directory, JOURNAL_FILE + ".tmp");
        Writer writer = new FileWriter(tmp);
        try {
            writer.write(MAGIC + "\n" + appVersion + "\n" + valueCount + "\n");
            for (Entry entry : entries.values()) {
                // Keys still in their first edit are left out, since they have no committed files.
                if (entry.readable) {
                    writer.write(entry.key + "\n");
                }
            }
        } finally {
            writer.close();
        }
        if (!tmp.renameTo(new File(directory, JOURNAL_FILE))) {
            throw new IOException("can't write the journal in " + directory);
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // An editor that already completed no longer matches, so an abort after a commit, or a
        // second commit, does nothing.
        if (entry.editor != editor) {
            return;
        }
        entry.editor = null;
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (!success) {
                dirty.delete();
            } else if (dirty.exists()) {
                File clean = entry.getCleanFile(i);
                size -= clean.length();
                clean.delete();
                if (!dirty.renameTo(clean)) {
                    throw new IOException("can't commit " + clean);
                }
                size += clean.length();
            }
        }
        if (success) {
            entry.readable = true;
            trimToSize();
        } else if (!entry.readable) {
            entries.remove(entry.key);
        }
    }

    /**
     * Deletes the least recently used entries until the total fits maxSize.
     */
    private void trimToSize() {
        long trimmed = 0;
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        // Iteration starts at the least recently used entry and skips entries being edited or
        // never committed. With maxSize 1000, size 1300 and an eldest entry of 400 bytes, that
        // entry is deleted, size drops to 900, the loop stops and 400 is reported.
        while (size > maxSize && it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.editor != null || !entry.readable) {
                continue;
            }
            long length = entry.length();
            for (int i = 0; i < valueCount; i++) {
                entry.getCleanFile(i).delete();
            }
            it.remove();
            size -= length;
            trimmed += length;
        }
        if (trimmed > 0 && trimCallback != null) {
            trimCallback.onTrimSize((int) trimmed);
        }
    }

    /**
     * The map's record of one key: readable once a commit has finished, and holding its Editor
     * while an edit is open.
     */
    private final class Entry {
        private final String key;
        private boolean readable;
        private Editor editor;

        private Entry(String key) {
            this.key = key;
        }

        private File getCleanFile(int index) {
            return new File(directory, key + "." + index);
        }

        private File getDirtyFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        private boolean isComplete() {
            for (int i = 0; i < valueCount; i++) {
                if (!getCleanFile(i).exists()) {
                    return false;
                }
            }
            return true;
        }

        private long length() {
            long length = 0;
            for (int i = 0; i < valueCount; i++) {
                length += getCleanFile(i).length();
            }
            return length;
        }
    }

    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * Writes go to key.index.tmp and replace any content from an earlier stream on the same
         * index; get sees nothing of them until commit.
         */
        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            return new FileOutputStream(entry.getDirtyFile(index));
        }

        /**
         * Makes what was written visible to get, then trims the cache to its size.
         */
        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /**
         * Drops what was written; after a commit it changes nothing.
         */
        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    public final class Snapshot {
        private final Entry entry;

        private Snapshot(Entry entry) {
            this.entry = entry;
        }

        /**
         * The file of the committed value at index; a later commit or trim of the key can change
         * or delete it.
         */
        public File getFile(int index) {
            return entry.getCleanFile(index);
        }
    }
}
