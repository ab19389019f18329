package com.cydebex.spot.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cache kept as one file per key under a root folder. Each file holds the key followed by the
 * data, so two keys with the same hash never answer for each other.
 */
public class FileCache implements Cache {

    private final File mRoot;

    public FileCache(File root) {
        mRoot = root;
    }

    @Override
    public void initialize() {
        mRoot.mkdirs();
    }

    @Override
    public Entry get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (!key.equals(in.readUTF())) {
                return null;
            }
            Entry entry = new Entry();
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    @Override
    public void put(String key, Entry entry) {
        File file = fileFor(key);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(key);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            file.delete();
        }
    }

    /**
     * Entries carry no expiry time, so a soft expire can only drop the entry as a full one does.
     */
    @Override
    public void invalidate(String key, boolean fullExpire) {
        remove(key);
    }

    @Override
    public void remove(String key) {
        fileFor(key).delete();
    }

    @Override
    public void clear() {
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".cache")) {
                    file.delete();
                }
            }
        }
    }

    private File fileFor(String key) {
        return new File(mRoot, Integer.toHexString(key.hashCode()) + ".cache");
    }
}
