/*
 * compress and decompress convert whole byte arrays to a zlib stream and back, draining through a
 * 1 KB buffer. getBytes reads a file fully and getFile writes one, and each logs and returns null
 * on I/O failure. No state is kept between calls: each call creates and ends its own Deflater or
 * Inflater.
 */
package com.dorsazo.factorymode.serial_service.command;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** zlib (Deflater/Inflater) packing of the gamma data, and its file on disk. */
public class ZLibUtils {
    private static final String TAG = "SDX";

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish() marks the input as complete, so deflate keeps producing output until the stream
        // trailer is written and finished() turns true.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        // end() frees the native zlib memory at once instead of waiting for garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /** A damaged stream is logged and gives the bytes inflated up to the damage. */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // data.length * 4 is only a starting capacity, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output while input or a dictionary is needed, no further inflate call
                // can progress, so the loop stops instead of spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    Log.e(TAG, "decompress: data ends before the zlib stream");
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            Log.e(TAG, "decompress: " + e);
        }
        // Also reached after a DataFormatException, so the native state is freed on that path too.
        inflater.end();
        return out.toByteArray();
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] getBytes(String path) {
        File file = new File(path);
        // A missing file throws FileNotFoundException, which is an IOException, so it gives null.
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "getBytes " + path + ": " + e);
            return null;
        }
    }

    /** Writes data to dir/name, replacing the file; null when it cannot be written. */
    public static File getFile(byte[] data, String dir, String name) {
        File file = new File(dir, name);
        // FileOutputStream truncates an existing file. dir must already exist, or opening fails
        // and null is returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "getFile " + file + ": " + e);
            return null;
        }
    }
}
