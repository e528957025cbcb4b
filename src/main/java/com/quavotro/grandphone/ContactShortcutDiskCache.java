package com.quavotro.grandphone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import unnamed.ErrorReporter;

/**
 * Przechowuje na dysku wpisy skrótów kontaktów: nazwę, wersję i miniaturę.
 */
public final class ContactShortcutDiskCache {
    private static final int MAGIC = 0x43534332; // CSC2
    private static final int MAXIMUM_ENTRIES = 64;
    private static final int MAXIMUM_BYTES = 128 * 1024;
    private static final long MAXIMUM_TOTAL_BYTES = 8L * 1024L * 1024L;

    /**
     * name and version are never null. photo is null when nothing is stored.
     */
    public static final class Record {
        public final String name;
        public final String version;
        public final byte[] photo;

        public Record(String name, String version, byte[] photo) {
            this.name = name == null ? "" : name;
            this.version = version == null ? "" : version;
            this.photo = photo;
        }
    }

    private final File directory;

    public ContactShortcutDiskCache(File directory) {
        this.directory = directory;
    }

    /**
     * The file name is the lowercase hex SHA-256 of the key, so any key maps to 64 characters plus
     * ".cache". The full key is also stored and checked on read.
     */
    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return new File(directory, name + ".cache");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Brak algorytmu SHA-256", exception);
        }
    }

    /**
     * Returns null when no file exists. A malformed file (size, magic, key, photo length or
     * trailing bytes) is deleted and the IOException rethrown. A successful read updates the
     * modified time, which trim treats as recency.
     */
    public synchronized Record read(String key) throws IOException {
        File file = file(key);
        if (!file.exists()) return null;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // Files over 144 KiB are refused before any field is read.
            if (file.length() > 144L * 1024L || input.readInt() != MAGIC || !key.equals(input.readUTF())) {
                throw new IOException("Nieprawidłowy nagłówek cache kontaktu");
            }
            String name = input.readUTF();
            String version = input.readUTF();
            int photoLength = input.readInt();
            if (photoLength < 0 || photoLength > MAXIMUM_BYTES) {
                throw new IOException("Nieprawidłowy rozmiar miniatury w cache");
            }
            byte[] photo = photoLength == 0 ? null : new byte[photoLength];
            if (photo != null) input.readFully(photo);
            // The file must end exactly after the photo.
            if (input.read() != -1) throw new IOException("Nadmiarowe dane w cache kontaktu");
            if (!file.setLastModified(System.currentTimeMillis())) {
                throw new IOException("Nie udało się oznaczyć użycia cache");
            }
            return new Record(name, version, photo);
        } catch (IOException exception) {
            remove(key);
            throw exception;
        }
    }

    /**
     * Limits are 4096 characters each for key, name and version, and 128 KiB for the photo. Data
     * goes to a .tmp file that is then renamed over the entry, so a failed write does not replace
     * the old entry with partial data.
     */
    public synchronized void write(String key, Record record) throws IOException {
        if (key.length() > 4096 || record.name.length() > 4096 || record.version.length() > 4096
                || (record.photo != null && record.photo.length > MAXIMUM_BYTES)) {
            throw new IOException("Przekroczono limit wpisu cache kontaktu");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Nie udało się utworzyć katalogu cache");
        }
        File target = file(key);
        File temporary = new File(target.getPath() + ".tmp");
        try {
            try (FileOutputStream fileOutput = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(fileOutput)) {
                output.writeInt(MAGIC);
                output.writeUTF(key);
                output.writeUTF(record.name);
                output.writeUTF(record.version);
                // Length 0 means no photo, so an empty array reads back as null.
                output.writeInt(record.photo == null ? 0 : record.photo.length);
                if (record.photo != null) {
                    output.write(record.photo);
                }
                output.flush();
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Nie udało się zastąpić wpisu cache");
            }
            // Runs after the rename, so the new entry is newest and kept first.
            trim();
        } finally {
            // The temporary file is removed whenever writing or renaming failed.
            if (temporary.exists() && !temporary.delete()) {
                throw new IOException("Nie udało się usunąć pliku roboczego cache");
            }
        }
    }

    /**
     * Keeps the 64 most recently used entries and deletes each entry once the running size total
     * passes 8 MiB. Stops and reports on the first failed delete.
     */
    private void trim() throws IOException {
        File[] files = directory.listFiles(ContactShortcutDiskCache::isCacheName);
        if (files == null) return;
        Arrays.sort(files, ContactShortcutDiskCache::compareByModifiedDesc);
        long totalBytes = 0;
        for (int index = 0; index < files.length; index++) {
            totalBytes += files[index].length();
            if ((index >= MAXIMUM_ENTRIES || totalBytes > MAXIMUM_TOTAL_BYTES)
                    && !files[index].delete()) {
                ErrorReporter.report("Nie udało się ograniczyć cache kontaktów");
                return;
            }
        }
    }

    public synchronized void remove(String key) throws IOException {
        File target = file(key);
        if (target.exists() && !target.delete()) {
            throw new IOException("Nie udało się usunąć wpisu cache");
        }
    }

    /**
     * Deletes every file in the directory, not only .cache entries.
     */
    public synchronized void clear() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.delete()) throw new IOException("Nie udało się wyczyścić cache kontaktów");
        }
    }

    private static boolean isCacheName(File directory, String name) {
        return name.endsWith(".cache");
    }

    private static int compareByModifiedDesc(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
