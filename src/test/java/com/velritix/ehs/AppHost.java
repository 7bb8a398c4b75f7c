package com.velritix.ehs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpServer;
import com.velritix.ehs.activity.LoginActivity;
import com.velritix.ehs.activity.SplashActivity;
import com.velritix.ehs.service.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric: starts it at its launcher,
 * builds each activity and service it starts, answers AppService's internet probe from this
 * machine, and saves what is on screen as a PNG. The Firebase stand-in starts afresh from its seed.
 */
public final class AppHost {
    public static AppService service;

    private AppHost() {
    }

    /** Launches SplashActivity and returns the LoginActivity it opens. */
    public static LoginActivity start() throws Exception {
        answerInternetProbeHere();
        resetSingleton(FirebaseFirestore.class);
        resetSingleton(FirebaseStorage.class);
        // FileProvider keeps the paths it resolved in a static cache; each test has its own storage.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderCache.get(null)).clear();
        // LocalBroadcastManager keeps one instance, with the receivers of an earlier test's app.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        System.setProperty("ehs.storage.dir", Files.createTempDirectory("ehs-storage").toString());
        service = null;
        Robolectric.buildActivity(SplashActivity.class).setup();
        return (LoginActivity) next();
    }

    /** Types the email into the sign-in screen, presses its button and returns the screen reached. */
    public static Activity signIn(String email) throws Exception {
        return signIn(start(), email);
    }

    /** Signs in on an open sign-in screen and returns the screen reached. */
    public static Activity signIn(LoginActivity login, String email) throws Exception {
        EditText field = login.findViewById(R.id.email);
        field.setText(email);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        Activity reached = next();
        return reached == null ? login : reached;
    }

    /** Builds the activity the app started last, if any, and runs the services the app asked for. */
    public static Activity next() throws Exception {
        runStartedServices();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runStartedServices();
        return activity;
    }

    private static void runStartedServices() {
        idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent;
        while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(AppService.class, serviceIntent).create().get();
            }
            service.onStartCommand(serviceIntent, 0, 1);
        }
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds or the seconds run out. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A camera app is installed: the app's capture requests resolve. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Writes a photo of the given size as a JPEG file, as a camera or a gallery holds it. */
    public static File jpeg(File file, int width, int height) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Lets the gallery app serve the picked file; returns the content Uri it answers a pick with. */
    public static Uri galleryPick(File picked) {
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        return Uri.parse("content://gallery.test/images/1");
    }

    /** A file manager's own provider answers a pick without a file path column; returns its Uri. */
    public static Uri fileManagerPick(Context context) throws IOException {
        File shared = jpeg(new File(Environment.getExternalStorageDirectory(), "Download/shared.jpg"), 10, 10);
        return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), shared);
    }

    /** The gallery's content provider: its one image, with the file path in the data column. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * AppService probes an outside host over https before it uploads. Here every https URL is
     * answered by a small HTTP server on this machine's loopback, which says 200.
     */
    private static synchronized void answerInternetProbeHere() throws IOException {
        if (System.getProperty("ehs.probe.port") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
        });
        System.setProperty("ehs.probe.port", Integer.toString(port));
    }
}
