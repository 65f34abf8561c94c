package com.evrevex.njsw.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the "30 years" archive host (www.publisher.example, test scope), the one
 * CheckJPGData crawls: folder listings of Duzhe30Year/.thumb (GBK pages whose links are the GBK
 * percent-encoded names, a trailing '/' for a folder), a placeholder thumbnail for each issue
 * that stubs/server/data/toc.json names, in its year's folder, and Duzhe30Year/.toc.db, an SQLite
 * database whose table toc holds those rows. Thumbnails and database are made when it starts.
 */
final class YearsArchive {
    private static final String BASE = "/files/duzhe/Duzhe30Year/";
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] COLUMNS = {"filename", "refer", "label", "labeltitle", "booktitle"};

    /** Year folder, then the thumbnails in it by name. */
    private final Map<String, Map<String, byte[]>> thumbs = new TreeMap<>();
    private final byte[] tocDb;

    YearsArchive(File dataDir) throws IOException {
        File db = File.createTempFile("toc", ".db");
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties())) {
            c.createStatement().execute("create table toc (filename text, refer text, label text, labeltitle text, booktitle text)");
            PreparedStatement insert = c.prepareStatement("insert into toc values (?, ?, ?, ?, ?)");
            String json = new String(Files.readAllBytes(new File(dataDir, "toc.json").toPath()), StandardCharsets.UTF_8);
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject row = e.getAsJsonObject();
                for (int i = 0; i < COLUMNS.length; i++) {
                    insert.setString(i + 1, Api.str(row, COLUMNS[i]));
                }
                insert.executeUpdate();
                // "/year/issue": the thumbnail is .thumb/year/issue.jpg
                String[] path = Api.str(row, "filename").split("/");
                thumbs.computeIfAbsent(path[1], k -> new TreeMap<>())
                        .put(path[2] + ".jpg", StubServer.png(90, 120, StubServer.colour(path[2])));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        tocDb = Files.readAllBytes(db.toPath());
        db.delete();
    }

    /** Returns {content type, body} for the raw (GBK percent-encoded) path, or null. */
    Object[] get(String rawPath) {
        // repeated slashes count as one, as in a file path
        String path = URLDecoder.decode(rawPath.replaceAll("/+", "/"), GBK);
        if (path.equals(BASE + ".toc.db")) {
            return new Object[] {"application/octet-stream", tocDb};
        }
        if (!path.startsWith(BASE + ".thumb/")) {
            return null;
        }
        String[] rest = path.substring(BASE.length() + ".thumb/".length()).split("/", -1);
        if (rest.length == 1 && rest[0].isEmpty()) {
            Map<String, byte[]> years = new TreeMap<>();
            thumbs.keySet().forEach(y -> years.put(y + "/", null));
            return listing(path, years);
        }
        Map<String, byte[]> year = thumbs.get(rest[0]);
        if (year == null || rest.length != 2) {
            return null;
        }
        if (rest[1].isEmpty()) {
            return listing(path, year);
        }
        byte[] thumb = year.get(rest[1]);
        return thumb == null ? null : new Object[] {"image/png", thumb};
    }

    /** A folder's index page: a link to the parent folder, then one link per entry. */
    private static Object[] listing(String path, Map<String, byte[]> entries) {
        String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        StringBuilder html = new StringBuilder("<html><head><title>Index of " + path + "</title></head><body>\n<h1>Index of "
                + path + "</h1><pre>\n<a href=\"" + parent + "\">Parent Directory</a>\n");
        for (String name : entries.keySet()) {
            html.append("<a href=\"").append(URLEncoder.encode(name, GBK).replace("%2F", "/")).append("\">")
                    .append(name).append("</a>\n");
        }
        html.append("</pre></body></html>\n");
        return new Object[] {"text/html; charset=GBK", html.toString().getBytes(GBK)};
    }
}
