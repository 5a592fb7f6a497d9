// Stand-in for the image service the app reads from (the real one cannot be had here): the
// in-memory photo store behind ImageService, which serves the API read off the app's Utils/loaders.
package com.obdalio.imgservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Thread-safe in-memory store of photo records per type code. Counts run 1..N per type.
 *
 * <p>Sample file format ({@link #load(Path)}): UTF-8 text, '|'-separated cells (trimmed, no
 * escaping, so text cannot contain '|'). Blank lines and lines starting with '#' are skipped; the
 * first other line is the header naming the columns (any order, names as the {@link Photo}
 * fields); an empty cell means null/default. type, count and date are required; colour is hex
 * RRGGBB (optionally with '#'); dates are yyyy-MM-dd.
 */
public class PhotoStore {
    public static final String YS = "ig-natgeoyourshot", APOD = "apod", POTD = "potd";

    /** One photo record; public mutable fields (null = field absent from the data JSON). */
    public static class Photo {
        public String type;
        public int count;
        public LocalDate date, dateTaken;
        public String title, desc, photographerName, photographerLocation, photographerUrl;
        public String location, camera, shutterSpeed, copyright, pageUrl;
        public Integer focalLength, iso;
        public Double aperture;
        public int version = 1, width = 1200, height = 800, colour;

        /** Sets one field from its text form (as in the sample file); empty/null text gives null. */
        public Photo set(String field, String v) {
            if (v != null && v.isEmpty()) v = null;
            switch (field) {
                case "type": type = v; break;
                case "count": count = Integer.parseInt(v); break;
                case "date": date = v == null ? null : LocalDate.parse(v); break;
                case "dateTaken": dateTaken = v == null ? null : LocalDate.parse(v); break;
                case "title": title = v; break;
                case "desc": desc = v; break;
                case "photographerName": photographerName = v; break;
                case "photographerLocation": photographerLocation = v; break;
                case "photographerUrl": photographerUrl = v; break;
                case "location": location = v; break;
                case "camera": camera = v; break;
                case "shutterSpeed": shutterSpeed = v; break;
                case "copyright": copyright = v; break;
                case "pageUrl": pageUrl = v; break;
                case "focalLength": focalLength = v == null ? null : Integer.valueOf(v); break;
                case "iso": iso = v == null ? null : Integer.valueOf(v); break;
                case "aperture": aperture = v == null ? null : Double.valueOf(v); break;
                case "version": if (v != null) version = Integer.parseInt(v); break;
                case "width": if (v != null) width = Integer.parseInt(v); break;
                case "height": if (v != null) height = Integer.parseInt(v); break;
                case "colour": if (v != null) colour = Integer.parseInt(v.replace("#", ""), 16) & 0xFFFFFF; break;
                default: throw new IllegalArgumentException("unknown field: " + field);
            }
            return this;
        }

        @Override public String toString() { return type + "#" + count + " " + date + " " + title; }
    }

    /** A record with defaults: 1200x800, version 1, colour from type+count, example page/photographer URLs. */
    public static Photo record(String type, int count, LocalDate date, String title, String photographer) {
        Photo p = new Photo();
        p.type = type; p.count = count; p.date = date; p.title = title; p.photographerName = photographer;
        p.colour = defaultColour(type, count);
        p.pageUrl = "https://photos.example/" + type + "/" + count;
        p.photographerUrl = photographer == null ? null : "https://photos.example/photographers/" + type + "-" + count;
        return p;
    }

    public static int defaultColour(String type, int count) {
        int h = (type + "/" + count).hashCode() * 0x9E3779B1;
        return ((64 + (h & 0x7F)) << 16) | ((64 + ((h >>> 8) & 0x7F)) << 8) | (64 + ((h >>> 16) & 0x7F));
    }

    private final Map<String, TreeMap<Integer, Photo>> byType = new TreeMap<>();

    /** Adds (or replaces, by type and count) a record; returns it. */
    public synchronized Photo add(Photo p) {
        byType.computeIfAbsent(p.type, t -> new TreeMap<>()).put(p.count, p);
        return p;
    }

    public synchronized Photo get(String type, int count) {
        TreeMap<Integer, Photo> m = byType.get(type);
        return m == null ? null : m.get(count);
    }

    /** The record with the highest count of that type, or null. */
    public synchronized Photo latest(String type) {
        TreeMap<Integer, Photo> m = byType.get(type);
        return m == null || m.isEmpty() ? null : m.lastEntry().getValue();
    }

    /** Counts (ascending) of that type's records dated on the given day. */
    public synchronized List<Integer> countsOn(String type, LocalDate date) {
        List<Integer> out = new ArrayList<>();
        TreeMap<Integer, Photo> m = byType.get(type);
        if (m != null) for (Photo p : m.values()) if (date.equals(p.date)) out.add(p.count);
        return out;
    }

    /** Type codes that have at least one record, sorted. */
    public synchronized List<String> types() {
        List<String> out = new ArrayList<>();
        byType.forEach((t, m) -> { if (!m.isEmpty()) out.add(t); });
        return out;
    }

    /** Snapshot of a type's records in count order. */
    public synchronized List<Photo> all(String type) {
        TreeMap<Integer, Photo> m = byType.get(type);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public synchronized Photo remove(String type, int count) {
        TreeMap<Integer, Photo> m = byType.get(type);
        return m == null ? null : m.remove(count);
    }

    public synchronized void clear() { byType.clear(); }

    /** Adds the records of a sample file (format in the class comment); returns this. */
    public PhotoStore load(Path file) throws IOException {
        String[] header = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] cells = line.split("\\|", -1);
            if (header == null) { header = cells; continue; }
            Photo p = new Photo();
            p.colour = -1;
            try {
                for (int i = 0; i < header.length; i++) p.set(header[i].trim(), i < cells.length ? cells[i].trim() : null);
                if (p.type == null || p.date == null) throw new IllegalArgumentException("type and date are required");
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
            if (p.colour < 0) p.colour = defaultColour(p.type, p.count);
            add(p);
        }
        return this;
    }
}
