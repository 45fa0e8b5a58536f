package com.valraren.gamesdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded cache of files in one directory, one file per key. Once the files pass maxSize
 * bytes the least recently used entries are deleted. The files' modification times keep the use
 * order between runs.
 * <p/>
 * An entry is written through an Editor into a temporary file, which completeEdit moves in place
 * (success) or deletes; readers see the old value until then. Keys must be valid file names.
 */
public final class DiskLruCache {
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final long maxSize;
    private long size = 0;
    // access order: the eldest entry is the least recently used
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in dir, creating it when missing, and picks up the entries already there.
     */
    public static DiskLruCache open(File dir, int maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        DiskLruCache cache = new DiskLruCache(dir, maxSize);
        // The directory may already hold more than maxSize, e.g. when it is opened with a smaller
        // limit, so it is trimmed right away.
        cache.readDirectory();
        cache.trimToSize();
        return cache;
    }

    // oldest first, so the map's order matches the last use of each file
    private void readDirectory() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Oldest modification first, so insertion order matches last use. The sort is stable, so
        // files with equal times keep their listing order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // This also deletes the value of a key that itself ends in ".tmp", so such keys do not
            // survive a reopen.
            if (file.getName().endsWith(TEMP_SUFFIX)) {
                // left by an edit that never completed
                file.delete();
            } else if (file.isFile()) {
                Entry entry = new Entry(file.getName());
                entry.length = file.length();
                entry.readable = true;
                entries.put(entry.key, entry);
                size += entry.length;
            }
        }
    }

    /**
     * The entry's value, or null when there is none. The caller closes the snapshot.
     */
    public synchronized Snapshot get(String key) throws IOException {
        Entry entry = entries.get(key);
        // An entry whose first edit is still open has no value and reads as absent.
        if (entry == null || !entry.readable) {
            return null;
        }
        File file = entry.cleanFile();
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // deleted behind our back
            size -= entry.length;
            entries.remove(key);
            return null;
        }
        // Touching the file keeps the use order for the next open; the map order is already
        // updated by entries.get.
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(key, new InputStream[]{in});
    }

    /**
     * An editor for the key, or null while another edit of that key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        Entry entry = entries.get(key);
        // A new entry is invisible to get and to trimming until its first edit succeeds.
        if (entry == null) {
            entry = new Entry(key);
            entries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    /**
     * Ends an edit: on success the written value replaces the entry's, otherwise it is thrown
     * away. An entry that never had a value is dropped when its first edit fails.
     */
    synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // An editor completes at most once; later calls throw.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("edit already completed");
        }
        entry.currentEditor = null;

        File temp = entry.tempFile();
        // Success with no temp file, when no stream was opened, is handled as a failed edit.
        if (success && temp.exists()) {
            File clean = entry.cleanFile();
            // Only a committed value counts. For example, replacing 100 bytes with 250 adds 150 to
            // size.
            long oldLength = entry.readable ? entry.length : 0;
            // The old file is deleted first, since File.renameTo does not reliably replace an
            // existing file on every platform.
            if (clean.exists() && !clean.delete()) {
                temp.delete();
                throw new IOException("cannot replace " + clean);
            }
            if (!temp.renameTo(clean)) {
                throw new IOException("cannot rename " + temp);
            }
            entry.readable = true;
            entry.length = clean.length();
            size += entry.length - oldLength;
        } else {
            temp.delete();
            // Drops the placeholder that a failed first edit left behind.
            if (!entry.readable) {
                entries.remove(entry.key);
            }
        }
        // A commit can push the cache over maxSize, so it is trimmed after every edit.
        trimToSize();
    }

    /**
     * Deletes the entry; false when there is none or it is being edited.
     */
    public synchronized boolean remove(String key) throws IOException {
        Entry entry = entries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        File file = entry.cleanFile();
        // A missing file is not an error; the entry is still dropped.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
        if (entry.readable) {
            size -= entry.length;
        }
        entries.remove(key);
        return true;
    }

    /**
     * Brings the cache back under maxSize. Values are written straight to their files, so there
     * is nothing else to save.
     */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    // deletes least recently used entries until the cache fits; entries being edited stay
    private void trimToSize() throws IOException {
        if (size <= maxSize) {
            return;
        }
        List<String> eldest = new ArrayList<>();
        long remaining = size;
        // Keys are gathered first and removed afterwards, because remove calls entries.get, which
        // reorders the access-ordered map and would break this iterator.
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext() && remaining > maxSize; ) {
            Entry entry = it.next().getValue();
            // Entries being edited or without a value are skipped, so the cache can stay above
            // maxSize while they remain.
            if (entry.readable && entry.currentEditor == null) {
                eldest.add(entry.key);
                remaining -= entry.length;
            }
        }
        for (String key : eldest) {
            remove(key);
        }
    }

    final class Entry {
        final String key;
        long length;
        // a value has been committed
        boolean readable;
        Editor currentEditor;

        Entry(String key) {
            this.key = key;
        }

        /**
         * The key is the file name, with no encoding applied.
         */
        File cleanFile() {
            return new File(directory, key);
        }

        File tempFile() {
            return new File(directory, key + TEMP_SUFFIX);
        }
    }

    /**
     * Writes one entry. The owner ends it with DiskLruCache.completeEdit or abort.
     */
    public final class Editor {
        final Entry entry;
        // set when writing the value failed; such a value must not be committed
        public boolean hasErrors;
        // set by the owner once the edit has been completed
        public boolean committed;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * A stream to the new value. Write failures do not throw; they set hasErrors instead.
         */
        public OutputStream newOutputStream() throws IOException {
            synchronized (DiskLruCache.this) {
                // A stream can be opened only while this edit is still open.
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("edit already completed");
                }
                FileOutputStream out;
                try {
                    // FileOutputStream truncates, so each new stream starts the value over.
                    out = new FileOutputStream(entry.tempFile());
                } catch (FileNotFoundException e) {
                    // the directory may have been removed
                    directory.mkdirs();
                    out = new FileOutputStream(entry.tempFile());
                }
                return new FailureMarkingOutputStream(out);
            }
        }

        // throws the written value away
        public void abort() throws IOException {
            completeEdit(this, false);
        }

        private final class FailureMarkingOutputStream extends FilterOutputStream {
            FailureMarkingOutputStream(OutputStream out) {
                super(out);
            }

            /**
             * Write errors are recorded in hasErrors instead of thrown; the owner must check it
             * before committing.
             */
            @Override
            public void write(int b) {
                try {
                    out.write(b);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void close() {
                // A failed close also sets hasErrors, since buffered bytes may not have reached
                // the file.
                try {
                    out.close();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }
        }
    }

    /**
     * A read of one entry; streams[0] reads its value.
     */
    public final class Snapshot {
        public final String key;
        public final InputStream[] streams;

        private Snapshot(String key, InputStream[] streams) {
            this.key = key;
            this.streams = streams;
        }

        /**
         * Errors while closing are ignored; every stream gets a close attempt.
         */
        public void close() {
            for (InputStream in : streams) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
