/*
 * Stand-in for Firebase's Realtime Database, which is not served here: client and server in one
 * process, in memory, one instance shared by every activity of the run. Events reach listeners on
 * the main looper, in order. The system property firebase.database.seed names a JSON file whose
 * content the database starts with.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Integer keys first, in numeric order, then the others as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    final Object lock = new Object();
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, Object> onDisconnect = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase(String seed) {
        Object data = null;
        try {
            if (seed != null) data = fromJson(new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("seed " + seed, e);
        }
        // The .info/serverTimeOffset node is fixed at 0.0, as server and client share one clock
        // here; Firebase keeps it updated from the server.
        root = with(normalize(data, 0), Arrays.asList(".info", "serverTimeOffset"), 0, 0.0);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase(System.getProperty("firebase.database.seed"));
        return instance;
    }

    /** A test's own call: the next getInstance() starts again from the seed, with no listeners. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    String pushKey() {
        synchronized (lock) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            // Keys sort by time and then by a per-instance counter, both in base 36; Firebase's
            // push keys are 20 characters from a 64-character alphabet with a random tail.
            return "-" + pad(Long.toString(lastPushTime, 36), 9) + pad(Long.toString(pushCount++, 36), 7);
        }
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() + s.length() < n) b.append('0');
        return b.append(s).toString();
    }

    static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        // Empty segments are dropped and no character is rejected; Firebase throws for paths
        // containing '.', '#', '$', '[' or ']'.
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    Object read(String path) {
        synchronized (lock) {
            return lookup(root, segments(path));
        }
    }

    static Object lookup(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path; the maps along the path are new, the rest is shared. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Stored form: maps sorted by key, lists as maps of "0", "1"..., whole numbers as Long, TIMESTAMP as now. */
    static Object normalize(Object value, long now) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> out = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = normalize(e.getValue(), now);
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            Map<String, Object> map = new TreeMap<>(KEYS);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            return normalize(map, now);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        // Any other object, a model class included, is stored as it stands; Firebase would turn
        // such a bean into a map of its properties.
        return value;
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Stores value at path and sends the events of every listener whose data changed, then the completion. */
    void write(String path, Object value, Runnable completion) {
        synchronized (lock) {
            root = with(root, segments(path), 0, normalize(value, System.currentTimeMillis()));
            for (Registration r : new ArrayList<>(registrations)) r.update();
            if (completion != null) main.post(completion);
        }
    }

    void register(Registration registration) {
        synchronized (lock) {
            registrations.add(registration);
            registration.update();
        }
    }

    void unregister(Object listener) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                if (it.next().listener == listener) it.remove();
            }
        }
    }

    boolean active(Registration registration) {
        synchronized (lock) {
            return registrations.contains(registration);
        }
    }

    /** One listener at one query; last is what it was last told. */
    static class Registration {
        final Query query;
        final Object listener;
        private Object last;
        private boolean told;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            final Object now = query.value();
            if (told && Objects.equals(now, last)) return;
            final FirebaseDatabase db = query.db;
            if (listener instanceof ValueEventListener) {
                final DataSnapshot snapshot = new DataSnapshot(query.key(), now);
                db.main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (db.active(Registration.this)) ((ValueEventListener) listener).onDataChange(snapshot);
                    }
                });
            } else {
                Map<?, ?> before = told && last instanceof Map ? (Map<?, ?>) last : new TreeMap<String, Object>();
                Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : new TreeMap<String, Object>();
                String previous = null;
                for (Map.Entry<?, ?> e : after.entrySet()) {
                    final String key = (String) e.getKey();
                    final Object old = before.get(key);
                    if (!e.getValue().equals(old)) {
                        final DataSnapshot child = new DataSnapshot(key, e.getValue());
                        final String prev = previous;
                        db.main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!db.active(Registration.this)) return;
                                if (old == null) ((ChildEventListener) listener).onChildAdded(child, prev);
                                else ((ChildEventListener) listener).onChildChanged(child, prev);
                            }
                        });
                    }
                    previous = key;
                }
                // A child listener gets adds and changes interleaved in key order, then removals;
                // Firebase raises all removals first, then adds, then changes.
                for (Map.Entry<?, ?> e : before.entrySet()) {
                    if (!after.containsKey(e.getKey())) {
                        final DataSnapshot child = new DataSnapshot((String) e.getKey(), e.getValue());
                        db.main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (db.active(Registration.this)) ((ChildEventListener) listener).onChildRemoved(child);
                            }
                        });
                    }
                }
            }
            last = now;
            told = true;
        }
    }
}
