// Stand-in for the Firebase Storage client class FirebaseStorage (not the real library): objects
// are files under a local folder, seeded from the class-path folder storage-seed.
package com.google.firebase.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    /** The system property ehs.storage.dir, or else java.io.tmpdir/ehs-storage. */
    final File root = new File(System.getProperty("ehs.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "ehs-storage").getPath()));

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
            instance.seed();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Copies each path listed in storage-seed/index.txt from storage-seed/PATH to ROOT/PATH. */
    private void seed() {
        ClassLoader loader = FirebaseStorage.class.getClassLoader();
        InputStream index = loader.getResourceAsStream("storage-seed/index.txt");
        if (index == null) {
            return;
        }
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8))) {
            for (String path; (path = lines.readLine()) != null; ) {
                path = path.trim();
                if (path.isEmpty()) {
                    continue;
                }
                File target = new File(root, path);
                target.getParentFile().mkdirs();
                try (InputStream in = loader.getResourceAsStream("storage-seed/" + path)) {
                    if (in == null) {
                        throw new IOException("Missing resource storage-seed/" + path);
                    }
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not seed storage", e);
        }
    }
}
