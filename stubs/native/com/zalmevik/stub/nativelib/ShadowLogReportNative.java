// Stands in for the missing native library HiLogReport: a Robolectric shadow of LogReportNative
// that does its natives' work in Java. Each reported dict becomes one record
// {type, time, entries} in the store that initialize's path names: ":memory:" keeps the records
// in memory, any other path is a directory that gets the file logreport.jsonl, one record a line.
// Nothing is uploaded.
package com.zalmevik.stub.nativelib;

import com.zalmevik.logreport.LogReportNative;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(LogReportNative.class)
public class ShadowLogReportNative {
    private static final String MEMORY = ":memory:";
    private static final String FILE = "logreport.jsonl";
    private static List<JSONObject> memoryStore = new ArrayList<>();
    private static long lastHandle = 0;

    private final Map<Long, String> envs = new HashMap<>();
    private final Map<Long, Map<String, String>> dicts = new HashMap<>();
    private String path;

    /**
     * The records kept so far in the store that path names.
     */
    public static synchronized List<JSONObject> records(String path) {
        if (MEMORY.equals(path)) {
            return new ArrayList<>(memoryStore);
        }
        List<JSONObject> records = new ArrayList<>();
        File file = new File(path, FILE);
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    records.add(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    @Resetter
    public static synchronized void reset() {
        memoryStore = new ArrayList<>();
    }

    private static synchronized long nextHandle() {
        return ++lastHandle;
    }

    @Implementation
    protected long initialize(String dns, String cloudkit, String path, String cpu, String memory, String netmode) {
        synchronized (ShadowLogReportNative.class) {
            if (MEMORY.equals(path)) {
                memoryStore = new ArrayList<>();
            }
        }
        long env = nextHandle();
        envs.put(env, path);
        this.path = path;
        return env;
    }

    @Implementation
    protected boolean destroy(long env) {
        String closed = envs.remove(env);
        if (closed != null && closed.equals(path)) {
            path = null;
        }
        return closed != null;
    }

    @Implementation
    protected long createDict() {
        long handle = nextHandle();
        dicts.put(handle, new LinkedHashMap<>());
        return handle;
    }

    @Implementation
    protected boolean addToDict(long handle, String key, String value) {
        Map<String, String> dict = dicts.get(handle);
        if (dict == null) {
            return false;
        }
        dict.put(key, value);
        return true;
    }

    @Implementation
    protected boolean reportDict(long handle, String type, long time) {
        Map<String, String> dict = dicts.get(handle);
        return dict != null && store(type, time, new JSONObject(dict));
    }

    @Implementation
    protected boolean releaseDict(long handle) {
        return dicts.remove(handle) != null;
    }

    private boolean store(String type, long time, JSONObject entries) {
        if (path == null) {
            return false;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("type", type);
        fields.put("time", time);
        fields.put("entries", entries);
        JSONObject record = new JSONObject(fields);
        synchronized (ShadowLogReportNative.class) {
            if (MEMORY.equals(path)) {
                return memoryStore.add(record);
            }
            try (FileWriter out = new FileWriter(new File(path, FILE), true)) {
                out.write(record + "\n");
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
