/*
 * Stand-in for the Testin crash-report SDK's ReportCache (com.testin.agent.model): the reports kept on
 * the device, a JSON array in the file testin/reports.json of the app's files dir. loadCachedData gives
 * the oldest one not yet sent; updateStatus(-1) marks that one sent (and drops it), updateFailure(-1)
 * counts a failed upload of it.
 */
package com.testin.agent.model;

import android.content.Context;

import com.testin.agent.data.ReportData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class ReportCache {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object LOCK = new Object();

    private final File file;
    private int loaded = -1;

    public ReportCache(Context context) {
        file = new File(new File(context.getFilesDir(), "testin"), "reports.json");
    }

    public File getFile() {
        return file;
    }

    JSONArray read() {
        if (!file.exists()) {
            return new JSONArray();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new JSONArray(new String(buf, 0, n, UTF8));
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    void write(JSONArray entries) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(entries.toString().getBytes(UTF8));
        }
    }

    /** Keeps a report for a later upload. */
    public void add(ReportData data) throws IOException {
        synchronized (LOCK) {
            JSONArray entries = read();
            JSONObject entry = data.toJson();
            try {
                entry.put("failures", 0);
            } catch (JSONException e) {
                // fixed key
            }
            entries.put(entry);
            write(entries);
        }
    }

    public ReportData loadCachedData() {
        synchronized (LOCK) {
            JSONArray entries = read();
            if (entries.length() == 0) {
                loaded = -1;
                return null;
            }
            loaded = 0;
            JSONObject entry = entries.optJSONObject(0);
            ReportData data = new ReportData();
            data.setType(entry.optString("type"));
            data.setContent(entry.opt("content"));
            return data;
        }
    }

    /** -1 means the entry loadCachedData gave: it is sent, so it leaves the cache. */
    public void updateStatus(int status) {
        synchronized (LOCK) {
            if (status != -1 || loaded < 0) {
                return;
            }
            JSONArray entries = read();
            JSONArray rest = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (i != loaded) {
                    rest.put(entries.opt(i));
                }
            }
            loaded = -1;
            try {
                write(rest);
            } catch (IOException e) {
                // the entry stays and is sent again next time
            }
        }
    }

    /** -1 means the entry loadCachedData gave: one more failed upload is counted on it. */
    public void updateFailure(int status) {
        synchronized (LOCK) {
            if (status != -1 || loaded < 0) {
                return;
            }
            JSONArray entries = read();
            JSONObject entry = entries.optJSONObject(loaded);
            if (entry == null) {
                return;
            }
            try {
                entry.put("failures", entry.optInt("failures") + 1);
                write(entries);
            } catch (JSONException | IOException e) {
                // the count is lost; the entry itself stays
            }
        }
    }
}
