/*
 * Copies streams into memory, strings and files; creates and deletes files and folders; and lists
 * a folder. The copying goes through write, which moves 8 KB at a time and leaves closing to the
 * caller, while the file variants open and close their own streams around it. readString defaults
 * to UTF-8. writeTo creates the target and its folders before it writes.
 */
package com.fast.tool;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream and file helpers.
 */
public class IO {

    /**
     * A place that a stream can be opened on.
     */
    public interface Location {
        InputStream reader() throws IOException;
    }

    public static Location file(String path) {
        // Each reader() call opens a new stream that the caller must close; a missing file throws
        // FileNotFoundException at that call, not here.
        return () -> new FileInputStream(path);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(in, out);
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return readString(in, "UTF-8");
    }

    public static String readString(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }

    /**
     * Copies the whole input to the output; neither is closed.
     */
    public static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // Loops until read returns -1, so a stream that never ends keeps this call busy.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Flushing makes a buffered output hand on its bytes before write returns; closing remains
        // the caller's job.
        out.flush();
    }

    public static void writeTo(InputStream in, File target) throws IOException {
        // Creating first makes the missing folders; FileOutputStream then truncates any existing
        // content.
        create(target);
        try (OutputStream out = new FileOutputStream(target)) {
            write(in, out);
        }
    }

    public static void writeTo(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            writeTo(in, target);
        }
    }

    /**
     * Creates the file and its missing parent folders.
     */
    public static void create(File file) throws IOException {
        // The absolute path gives even a bare name such as "a.txt" a parent, the working folder.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("can not create " + parent);
        }
        // An existing file is left in place; only a parent folder that cannot be made raises an
        // exception.
        file.createNewFile();
    }

    public static BufferedWriter writer(OutputStream out) {
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /**
     * The files directly in dir that the filter accepts.
     */
    public static List<File> list(File dir, FileFilter filter) {
        List<File> files = new ArrayList<>();
        // listFiles returns null when dir is not a folder or cannot be read; that case gives an
        // empty list.
        File[] found = dir.listFiles(filter);
        if (found != null) {
            for (File file : found) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder can only be deleted once it is empty, and failed deletes are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
