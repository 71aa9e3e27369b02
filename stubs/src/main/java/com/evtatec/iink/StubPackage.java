/*
 * Stand-in for the native ink engine (its library is not available): a content package and its
 * parts. saveToTemp writes the package as JSON (gson) to <temp folder>/<package file name>-files/,
 * the temp folder being the engine configuration key content-package.temp-folder (else the
 * package's folder); opening an existing package reads it back from there.
 */
package com.evtatec.iink;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class StubPackage {

    private static final Gson GSON = new Gson();
    private static final String FILE = "package.json";

    /** A part: id, type and content (ink strokes in mm, math as JIIX); the editor writes it. */
    static final class Part {
        String id;
        String type;
        volatile List<float[]> strokes = new ArrayList<>();
        volatile String jiix;
    }

    final List<Part> parts = new ArrayList<>();
    private transient File folder;

    private static File folder(StubEngine engine, String path) {
        File file = new File(path).getAbsoluteFile();
        String temp = engine.configuration.getString("content-package.temp-folder", null);
        return new File(temp != null ? new File(temp) : file.getParentFile(), file.getName() + "-files");
    }

    /** option: a PackageOpenOption ordinal. */
    static StubPackage open(StubEngine engine, String path, int option) throws IOException {
        PackageOpenOption openOption = PackageOpenOption.values()[option];
        File folder = folder(engine, path);
        File file = new File(folder, FILE);
        StubPackage p;
        if (file.isFile()) {
            if (openOption == PackageOpenOption.CREATE_NEW) {
                throw new IOException("package already exists: " + path);
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p = GSON.fromJson(reader, StubPackage.class);
            } catch (JsonParseException e) {
                throw new IOException("invalid package " + path, e);
            }
        } else if (openOption == PackageOpenOption.EXISTING) {
            throw new FileNotFoundException("no package " + path);
        } else {
            p = new StubPackage();
        }
        p.folder = folder;
        return p;
    }

    /** Removes all that the package wrote; IOException when there is nothing. */
    static void delete(StubEngine engine, String path) throws IOException {
        File folder = folder(engine, path);
        File file = new File(path);
        if (!folder.exists() && !file.exists()) {
            throw new FileNotFoundException("no package " + path);
        }
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        if (folder.exists() && !folder.delete() || file.exists() && !file.delete()) {
            throw new IOException("cannot delete package " + path);
        }
    }

    synchronized Part createPart(String type) {
        if (!"Math".equals(type)) {
            throw new IllegalArgumentException("stand-in: unsupported part type " + type);
        }
        Part part = new Part();
        part.id = UUID.randomUUID().toString();
        part.type = type;
        parts.add(part);
        return part;
    }

    synchronized void removePart(Part part) {
        if (!parts.remove(part)) {
            throw new IllegalArgumentException("part not in this package");
        }
    }

    synchronized int partCount() {
        return parts.size();
    }

    synchronized Part part(int index) {
        return parts.get(index);
    }

    synchronized void saveToTemp() throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, FILE)), StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        }
    }
}
