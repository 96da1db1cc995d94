/*
 * Indexes the stored entries of zip files so each one can be handed out as an AssetFileDescriptor
 * over its bytes inside the zip, with no extraction. addPatchFile finds the end record, walks the
 * central directory, and for each stored entry reads the local header to learn where the data
 * begins, recording the file, offset and length in mEntries. getAssetFileDescriptor then looks
 * names up there. Every multi-byte field is little-endian and is read as unsigned through a mask.
 */
package com.lanlaza.nexplayerunityplugin;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The entries of one or more zip files (expansion files), read from each zip's own central
 * directory. An entry of a file added later wins over one of the same name added before.
 */
public class ZipResourceFile {
    /**
     * The zip format's record signatures, as read by a little-endian getInt.
     */
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
    /**
     * Fixed size of a local file header, before its variable name and extra fields.
     */
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int STORED = 0;

    /**
     * Where one stored (uncompressed) entry's bytes lie.
     */
    private static final class Entry {
        File file;
        long offset;
        long length;
    }

    /**
     * Keyed by the entry name decoded as UTF-8; put replaces, so a duplicate name within one zip
     * keeps its last directory entry.
     */
    private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

    /**
     * Reads the zip's directory. Compressed entries are left out: they have no bytes to hand on as
     * they are.
     */
    void addPatchFile(File file) throws IOException {
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            ByteBuffer end = findEndOfCentralDirectory(zip);
            // Entry count at offset 10 and central directory start at offset 16 of the end record.
            int count = end.getShort(10) & 0xFFFF;
            long directoryOffset = end.getInt(16) & 0xFFFFFFFFL;

            // One reusable buffer for the fixed 46-byte part of each directory entry.
            ByteBuffer header = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
            long position = directoryOffset;
            for (int i = 0; i < count; i++) {
                readFully(zip, position, header);
                // A wrong signature means the count or offset did not match the file, so reading
                // stops with an error rather than indexing garbage.
                if (header.getInt(0) != CENTRAL_DIRECTORY_ENTRY) {
                    throw new IOException("Bad central directory in " + file);
                }
                int method = header.getShort(10) & 0xFFFF;
                // Uncompressed size, at offset 24, which equals the stored bytes for a STORED
                // entry.
                long size = header.getInt(24) & 0xFFFFFFFFL;
                int nameLength = header.getShort(28) & 0xFFFF;
                int extraLength = header.getShort(30) & 0xFFFF;
                int commentLength = header.getShort(32) & 0xFFFF;
                // The local header offset is at 42; the name, extra and comment lengths at 28, 30
                // and 32 fix where the next entry starts.
                long localHeaderOffset = header.getInt(42) & 0xFFFFFFFFL;

                byte[] name = new byte[nameLength];
                zip.seek(position + 46);
                zip.readFully(name);
                // Advances past the variable parts even for skipped entries, so the walk stays
                // aligned.
                position += 46 + nameLength + extraLength + commentLength;

                if (method == STORED) {
                    // The local header's name and extra lengths may differ from the directory's.
                    ByteBuffer local = ByteBuffer.allocate(LOCAL_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                    readFully(zip, localHeaderOffset, local);
                    Entry entry = new Entry();
                    entry.file = file;
                    // For example, a local header at 100 with a 10-byte name and no extra field
                    // puts the data at 100 + 30 + 10 = 140.
                    entry.offset = localHeaderOffset + LOCAL_HEADER_SIZE
                            + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                    entry.length = size;
                    mEntries.put(new String(name, StandardCharsets.UTF_8), entry);
                }
            }
        }
    }

    /**
     * A descriptor over the entry's bytes inside its zip, or null when there is no such stored
     * entry.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        Entry entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        // Each call opens the file anew, and the returned descriptor belongs to the caller, who
        // must close it.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.offset, entry.length);
    }

    /**
     * The end record sits in the last 22 bytes plus an optional comment of up to 64 KiB.
     */
    private static ByteBuffer findEndOfCentralDirectory(RandomAccessFile zip) throws IOException {
        long length = zip.length();
        // 22 bytes of fixed record plus the largest comment; a file shorter than 22 bytes leaves
        // the loop below empty and ends in "Not a zip file".
        int tail = (int) Math.min(length, 22 + 0xFFFF);
        ByteBuffer buffer = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
        readFully(zip, length - tail, buffer);
        // Scans backwards, so the signature nearest the end wins; a 1000-byte zip with no comment
        // matches at once at index 978.
        for (int i = tail - 22; i >= 0; i--) {
            if (buffer.getInt(i) == END_OF_CENTRAL_DIRECTORY) {
                buffer.position(i);
                // slice() resets the byte order to big-endian, so little-endian is set again, and
                // index 0 of the slice is the signature.
                return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        throw new IOException("Not a zip file");
    }

    private static void readFully(RandomAccessFile zip, long position, ByteBuffer buffer) throws IOException {
        zip.seek(position);
        // Fills the whole backing array whatever the buffer's position, and throws EOFException if
        // the file ends early.
        zip.readFully(buffer.array(), 0, buffer.capacity());
    }
}
