/*
 * Reads binary entries from the kernel log device and hands the level, tag and message of each to
 * line(). It stops when the reader is closed or when a read returns a short entry. Each read()
 * call is taken to return one whole entry.
 */
package com.lanviza.logs;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the kernel logger's /dev/log/main: each entry is a little-endian header (payload length,
 * header size, pid, tid, seconds, nanoseconds), then priority byte, tag and message.
 */
public class LogFileReader extends LogReader {

    /**
     * Indexed by the priority byte: 2 is V, 3 D, 4 I, 5 W, 6 E, 7 F and 8 S; 0, 1 and values out
     * of range give ?.
     */
    private static final String LEVELS = "??VDIWEFS";

    public LogFileReader(LogLineListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream("/dev/log/main"))) {
            byte[] entry = new byte[5 * 1024];
            while (!closed) {
                int n = in.read(entry);
                // Fewer than 20 bytes cannot hold the header, so reading ends, and run() reports a
                // failure unless the reader was closed.
                if (n < 20) {
                    return;
                }
                // Little-endian 16-bit values: the bytes 0x10 0x01 give 0x0110, which is 272.
                int length = (entry[0] & 0xff) | (entry[1] & 0xff) << 8;
                int header = (entry[2] & 0xff) | (entry[3] & 0xff) << 8;
                // A header size field of 0 is read as a 20-byte header.
                if (header == 0) {
                    header = 20;
                }
                // Keeps the payload from running past the bytes actually read.
                int end = Math.min(n, header + length);
                // The priority is the first payload byte, right after the header.
                int priority = entry[header];
                int tagEnd = header + 1;
                // The tag and the message are each NUL-terminated; if a terminator is missing, the
                // scans stop at the payload end.
                while (tagEnd < end && entry[tagEnd] != 0) {
                    tagEnd++;
                }
                int msgEnd = tagEnd + 1;
                while (msgEnd < end && entry[msgEnd] != 0) {
                    msgEnd++;
                }
                String level = priority >= 0 && priority < LEVELS.length() ? String.valueOf(LEVELS.charAt(priority)) : "?";
                String tag = new String(entry, header + 1, tagEnd - header - 1, "UTF-8");
                String message = new String(entry, tagEnd + 1, Math.max(0, msgEnd - tagEnd - 1), "UTF-8");
                line(level, tag, message);
            }
        }
    }
}
