// Stand-in for the Firebase Firestore client class FirebaseFirestore (not the real library): an
// in-process document store with listeners, seeded from the class-path resource firestore-seed.json.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path ("users/u1", "a/b/c/d") to its fields. Guarded by this. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    /**
     * No FirebaseApp is needed in this stub. The Firestore client's getInstance() throws
     * IllegalStateException when the default FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.seed();
        }
        return instance;
    }

    /**
     * Any path is accepted in this stub. The Firestore client throws IllegalArgumentException for
     * a collection path with an even number of segments.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /**
     * Runs check now (pendingWrites false) and after every write (true); an event it returns is
     * delivered on the main thread until the registration is removed.
     */
    synchronized ListenerRegistration watch(Function<Boolean, Runnable> check) {
        Watch watch = new Watch(check);
        watches.add(watch);
        watch.refresh(false);
        return watch;
    }

    /** Call with the lock held, after a write. */
    void changed() {
        for (Watch watch : new ArrayList<>(watches)) {
            watch.refresh(true);
        }
    }

    private final class Watch implements ListenerRegistration {
        private final Function<Boolean, Runnable> check;
        private volatile boolean live = true;

        Watch(Function<Boolean, Runnable> check) {
            this.check = check;
        }

        void refresh(boolean pendingWrites) {
            Runnable event = check.apply(pendingWrites);
            if (event != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (live) {
                        event.run();
                    }
                });
            }
        }

        @Override
        public void remove() {
            live = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    /** Seed format: {"coll/doc": {fields}, ...}; {"__date__": "ISO-8601"} is a Date. */
    @SuppressWarnings("unchecked")
    private void seed() {
        try (InputStream in = FirebaseFirestore.class.getClassLoader().getResourceAsStream("firestore-seed.json")) {
            if (in == null) {
                return;
            }
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String path = it.next();
                documents.put(path, (Map<String, Object>) Mapper.toStore(fromJson(seed.get(path))));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new RuntimeException("Could not read firestore-seed.json", e);
        }
    }

    private static Object fromJson(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.opt("__date__") instanceof String) {
                return Date.from(Instant.parse(object.getString("__date__")));
            }
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
