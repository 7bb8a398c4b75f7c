/*
 * Runs an Android background service that keeps a saved queue of local images and uploads them one
 * at a time to Firebase Storage. It also posts grouped RFI notifications. Clients drive it with
 * local broadcasts: queue or drop an image, change the wifi-only setting, add or clear an RFI
 * alert. A system receiver tracks wifi state. Any trigger that may let uploads proceed calls
 * uploadImage(), which starts the upload chain unless one is already in flight. The chain calls
 * itself again after each success or missing file until the queue is empty or a check fails. A
 * connectivity probe runs on a worker thread after a two-second delay and posts its result back to
 * the main thread. The queue is saved to default SharedPreferences after every change and read
 * back in onCreate(), so it survives restarts.
 */
package com.velritix.ehs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.other.MyUtil;
import com.velritix.ehs.other.assessment.ImageEntry;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Can be bound and started. onCreate() does all the setup, onStartCommand() only asks to be
 * sticky, and onDestroy() undoes the receiver registrations.
 */
public class AppService extends Service {

    private static final String TAG = "APP SERVICE";

    // Return an IBinder object that allows activity classes to bind and
    // communicate with this service
    private final IBinder mBinder = new LocalBinder();

    // Binder class is an inner class of this Service
    public class LocalBinder extends Binder {
        /**
         * Hands out the running instance itself, so a bound client in the same process can call
         * public methods such as getUptime() directly.
         */
        public AppService getService(){
            // returns the instance of the Service class
            // can be called by the client
            return AppService.this;
        }
    }

    // service is running
    private static boolean isRunning = false;

    // time the service was created
    long startTime = System.currentTimeMillis();

    // display notifications
    private NotificationManagerCompat nm;
    /**
     * Notification ids double as type codes. showNotification() compares its type argument with
     * notyIDRFI to pick the channel, group and tap extras, and posts with the type as the id below
     * API 24. notyIDImageUpload is also the foreground notification's id.
     */
    public static int notyIDImageUpload = 1;
    public static int notyIDRFI = 2;

    // rfi notification group
    int RFI_ALERT_GROUP_SUMMARY_ID = 0;
    /**
     * Mirrors rfiNotificationList.size() after each add or remove. It caps the list at ten entries
     * and is the count shown in the group summary.
     */
    int nRFINotifications = 0;
    String GROUP_KEY_RFI_ALERT = "com.velritix.ehs.RFI_ALERT";

    // notification channel ID
    private String CHANNEL_ID_IMAGE_UPLOAD = "ChannelImageUpload";
    /**
     * Android keeps the user's settings per channel id, so these strings must stay stable.
     */
    private String CHANNEL_ID_RFI_ALERT = "ChannelRfiAlert";

    // broadcast actions
    public static final String BROADCAST_ACTION_UPLOAD_IMAGE = "com.velritix.ehs.upload_image";
    public static final String BROADCAST_ACTION_REMOVE_IMAGE = "com.velritix.ehs.remove_image";
    public static final String BROADCAST_DATA_INSPECTION_TYPE = "inspectionType";
    public static final String BROADCAST_DATA_INSPECTION_ID = "inspectionId";
    public static final String BROADCAST_DATA_INSPECTION_IMAGE = "imageName";
    public static final String BROADCAST_DATA_INSPECTION_IMAGE_PATH = "imagePath";

    public static final String BROADCAST_ACTION_PREF_CHANGE = "com.velritix.ehs.pref_changed";
    public static final String BROADCAST_DATA_WIFI_IMAGE_UPLOAD = "wifiImageUpload";

    public static final String BROADCAST_ACTION_ADD_RFI_NOTIFICATION = "com.velritix.ehs.add_rfi_notification";
    public static final String BROADCAST_ACTION_REMOVE_RFI_NOTIFICATION = "com.velritix.ehs.remove_rfi_notification";

    public static final String BROADCAST_RFI_NOTIFICATION_TITLE_STRING = "rfiNotificationTitleString";
    public static final String BROADCAST_RFI_NOTIFICATION_MESSAGE_STRING = "rfiNotificationMessageString";
    public static final String BROADCAST_RFI_NOTIFICATION_RFI_ID_STRING = "rfiNotificationRfiId";

    /**
     * Holds the last RFI id read from an add or remove broadcast and is shared by both handlers.
     * Because of this, the remove handler's first log line shows the previous broadcast's id
     * before the field is overwritten.
     */
    String notifyRfiId = null;

    // notification intent data
    public static final String NOTIFICATION_INTENT_DATA = "notificationData";
    public static final String NOTIFICATION_INTENT_DATA_NOTY_TYPE = "notificationDataType";
    public static final String NOTIFICATION_INTENT_DATA_NOTY_RFI_ID = "notificationDataRfiId";

    // preference entry list
    public static final String PREF_DATA_IMAGE_LIST = "imageList";

    /**
     * Pending RFI alerts, with new ones pushed at the head and at most one per id.
     */
    LinkedList<PqshNotification> rfiNotificationList = new LinkedList<>();
    /**
     * The upload queue. The head is the image being uploaded and new images join at the tail.
     * Every change is followed by saveData() so the saved copy matches.
     */
    LinkedList<ImageEntry> uploadImageList = new LinkedList<>();

    // flag indicate connected to wifi
    boolean wifiConnected = false;

    // flag indicate connected to the internet
    boolean hasInternetConnection = false;

    // flag indicating only upload image when connected to wifi
    boolean isWifiImageUpload = false;

    // run once, call uploadImage() function if connected to the internet
    boolean checkInternetConnectionRunning = false;
    Runnable checkInternetConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // A blocking HTTP probe is allowed here only because this runnable runs on its own
            // thread, not the main one.
            final boolean connected = hasActiveInternetConnection();
            // The probe runs on the worker thread; the flags and the upload chain are handled on
            // the main thread, where the queue's broadcasts arrive.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hasInternetConnection = connected;
                    if(hasInternetConnection)
                    {
                        Log.d(TAG, "has internet connection");
                        uploadImage();
                    }
                    else
                    {
                        Log.d(TAG, ": has no internet connection");
                    }
                    // Cleared only after the result has been applied, so any check requested in
                    // the meantime is dropped instead of running alongside this one.
                    checkInternetConnectionRunning = false;
                }
            });
        }
    };
    private void checkInternetConnection()
    {
        // Only one check may be pending. The runnable clears the flag when its result reaches the
        // main thread.
        if(checkInternetConnectionRunning)
            return;

        checkInternetConnectionRunning = true;

        // The timer thread waits two seconds, starts the probe thread once and then cancels
        // itself. Each call therefore uses one Timer and one Thread, and both end after a single
        // run. The probe always happens two seconds after the event that asked for it.
        final Thread thread = new Thread(checkInternetConnectionRunnable);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                thread.start();
                timer.cancel();
            }
        }, 2000);
    }


    public AppService() {
        Log.d(TAG, "AppService()");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        startTime = System.currentTimeMillis();
        isRunning = true;

        // Must be set before createNotificationChannel(), which uses it to register the channels.
        nm = NotificationManagerCompat.from(this);

        // On API 26 and above this also puts the service in the foreground.
        createNotificationChannel();

        // wifi connectivity change broadcast
        if(connectivityChangedReceiver != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            // Registered with the system context because these wifi actions come from the
            // platform, not from this app.
            registerReceiver(connectivityChangedReceiver, filter);
        }

        // other broadcast
        if(serviceReceiver != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_ACTION_UPLOAD_IMAGE);
            filter.addAction(BROADCAST_ACTION_REMOVE_IMAGE);
            filter.addAction(BROADCAST_ACTION_PREF_CHANGE);
            filter.addAction(BROADCAST_ACTION_ADD_RFI_NOTIFICATION);
            filter.addAction(BROADCAST_ACTION_REMOVE_RFI_NOTIFICATION);
            // Registered with LocalBroadcastManager, so only senders in this process reach these
            // actions. Clients must send through LocalBroadcastManager as well.
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter);
        }

        // The queue and the wifi-only flag are restored before the first connectivity check, so a
        // successful probe finds the saved images.
        loadData();

        updateImageUploadNotification();

        // hasInternetConnection starts false, so nothing uploads until this probe succeeds two
        // seconds later.
        checkInternetConnection();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("APP SERVICE", "onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("APP SERVICE", "onUnbind()");
        // Returning true makes the system call onRebind() when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("APP SERVICE", "onStartCommand()");
        // START_STICKY asks the system to recreate the service after killing it. onCreate() then
        // reloads the saved queue and probes again.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("APP SERVICE", "onTaskRemoved");
        // Clears every notification this app posted, RFI alerts included, when the app's task is
        // removed.
        nm.cancelAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // receiver
        unregisterReceiver(connectivityChangedReceiver);
        // Each receiver is unregistered from the same manager it was registered with in
        // onCreate().
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        nm.cancelAll();

        // From here on, getUptime() returns 0 and isRunning() returns false.
        isRunning = false;
        super.onDestroy();
    }

    boolean imageUploadTaskRunning = false;

    /**
     * Entry point for every trigger. It does nothing while a chain is running, because that chain
     * takes each newly queued image in turn when it reaches the tail.
     */
    private void uploadImage()
    {
        if(imageUploadTaskRunning)
            return;

        Log.d(TAG, "upload image");
        uploadLocalImageToFirebase();
    }

    // upload all the local images in the upload list to Firebase
    private void uploadLocalImageToFirebase()
    {
        // update notification
        updateImageUploadNotification();

        // Set before the checks so that uploadImage() cannot start a second chain while an upload
        // is in flight. Every early return below must reset it. It stays true across the
        // asynchronous upload until the chain ends at an empty list, a failed check or a failed
        // upload.
        imageUploadTaskRunning = true;

        // check configuration
        if(isWifiImageUpload) {
            // With the wifi-only option on, uploads wait for wifiConnected, which only the
            // NETWORK_STATE_CHANGED receiver sets.
            if(!wifiConnected) {
                imageUploadTaskRunning = false;
                Log.d(TAG, "no wifi");
                return;
            }
        }
        // hasInternetConnection only changes when a probe result is applied on the main thread.
        if(!hasInternetConnection) {
            Log.d(TAG, "no internet connection");
            imageUploadTaskRunning = false;
            return;
        }

        // check if upload list is empty
        if( uploadImageList.size() == 0)
        {
            Log.d(TAG, "All images uploaded");
            imageUploadTaskRunning = false;
            return;
        }

        // get a reference to the first image in the upload list
        final ImageEntry imageEntry = uploadImageList.getFirst();

        // check if the image exist, if not, remove from list
        File file = new File(imageEntry.getImagePath());
        // A queued file that no longer exists is dropped and the chain moves on at once,
        // synchronously. For example, with three missing files at the head, three nested calls
        // remove them before any upload starts.
        if(!file.exists())
        {
            Log.d(TAG, "Image not exist: " + imageEntry.getImagePath());

            nm.cancel(notyIDImageUpload);
            uploadImageList.remove(imageEntry);
            saveData();
            uploadLocalImageToFirebase();
            return;
        }

        Log.d(TAG, "Uploading: " + imageEntry.toString());

        // get image path string
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // Instruction and RFI images get their own folders. Every other type, including the
        // assessment default, goes to the general image folder. The object path is
        // folder/inspectionId/imageName, so an RFI image p.jpg for inspection 42 goes to <rfi
        // folder>/42/p.jpg.
        String rootReferenceFolder = getResources().getString(R.string.fb_storage_image_folder);
        if(imageEntry.getImageType() == ImageEntry.IMAGE_TYPE_INSTRUCTION)
        {
            rootReferenceFolder = getResources().getString(R.string.fb_storage_instruction_image_folder);
        }
        else if(imageEntry.getImageType() == ImageEntry.IMAGE_TYPE_RFI){
            rootReferenceFolder = getResources().getString(R.string.fb_storage_rfi_image_folder);
        }
        String storageImagePath = rootReferenceFolder + "/" + imageEntry.getInspectionId();
        final StorageReference imageRef = storageRef.child(storageImagePath + "/" + imageEntry.getImageName());

        Log.d(TAG, "Uploading image ref: " + imageRef.toString());

        // putFile() returns at once. The listeners below run later, on the main thread by default,
        // and either carry the chain forward or stop it.
        UploadTask uploadTask = imageRef.putFile(Uri.fromFile(file));
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                MyUtil.getInstance().showToast(getApplicationContext(), "Error uploading image: " + imageEntry.getImageName());
                Log.d(TAG, "Error upload image: " + imageEntry.getImageName());

                // The failed entry stays first in the list. The chain stops here and the next
                // trigger (a wifi connection, a newly queued image, a restart) retries it.
                imageUploadTaskRunning = false;
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                MyUtil.getInstance().showToast(getApplicationContext(), "Uploaded image: " + imageEntry.getImageName());
                Log.d(TAG, "Uploaded image: " + imageEntry.getImageName());
                Log.d(TAG, "Upload image: " + taskSnapshot.toString());

                // The entry is removed only after a successful upload, and then the chain
                // re-enters to take the next head. If the process dies before this point, the
                // entry stays saved for the next start.
                uploadImageList.remove(imageEntry);
                saveData();
                uploadLocalImageToFirebase();
            }
        });
        // Logged when the upload is started, not when it completes.
        Log.d(TAG, "uploadLocalImageToFirebase() done: " + imageEntry.getImageName());

    }

    // return the time in second the service has been running
    public double getUptime()
    {
        // Gives seconds since onCreate() as a fraction; for example, 90,500 ms elapsed gives 90.5.
        if(isRunning)
            return (System.currentTimeMillis() - startTime) / 1000.0;
        else
            return 0;
    }

    /**
     * The flag is static, so callers can ask whether an instance is alive without binding to it.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Only NETWORK_STATE_CHANGED_ACTION is acted on. The other two registered actions are only
     * logged.
     */
    private final BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("APP SERVICE", action);

            if (action == null)
                return;

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Reset first, so any state other than connected, including connecting, counts as
                // no wifi for wifi-only uploads.
                wifiConnected = false;
                if(ni.isConnected())
                {
                    Log.d("APP SERVICE", "Wifi connected");
                    wifiConnected = true;

                    // A new wifi link schedules a probe, and a successful probe calls
                    // uploadImage(). This is how an upload that failed earlier gets retried.
                    checkInternetConnection();
                }
                else if(ni.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    Log.d("APP SERVICE", "No internet :(");
                }
                else{
                    Log.d("APP SERVICE", "state: " + ni.getDetailedState());
                }

            }
        }
    };

    /**
     * Handles the app's own broadcasts. Broadcasts sent with LocalBroadcastManager.sendBroadcast()
     * are delivered on the main thread, the same thread as probe results and upload callbacks, so
     * the queue and the flags are touched from one thread.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null)
                return;
            Log.d(AppService.TAG, "Service received broadcast: " + action);

            if(action.equals(BROADCAST_ACTION_UPLOAD_IMAGE))
            {
                // check internet
                if(!hasInternetConnection)
                {
                    Log.d(TAG, "Check internet");
                    checkInternetConnection();
                }

                // get image data
                int inspectionType = intent.getIntExtra(BROADCAST_DATA_INSPECTION_TYPE, ImageEntry.IMAGE_TYPE_ASSESSMENT);
                String inspectionId = intent.getStringExtra(BROADCAST_DATA_INSPECTION_ID);
                String imageName = intent.getStringExtra(BROADCAST_DATA_INSPECTION_IMAGE);
                String imagePath = intent.getStringExtra(BROADCAST_DATA_INSPECTION_IMAGE_PATH);
                Log.d(TAG, "Service: " + inspectionType + ", " + inspectionId + ", " + imageName + ", " + imagePath);
                final ImageEntry imageEntry = new ImageEntry(inspectionType, inspectionId, imageName, imagePath);

                //check if image is already in the upload list
                boolean exist = false;
                // Duplicates are judged by image name alone, so the same name under another
                // inspection or type is not queued again. The loop keeps scanning after a match,
                // which changes nothing.
                for(ImageEntry entry : uploadImageList)
                {
                    if(entry.getImageName().equals(imageEntry.getImageName()))
                    {
                        exist = true;
                    }
                }
                if(!exist)
                    uploadImageList.add(imageEntry);

                printUploadImageList();

                // save data
                saveData();

                // try to upload image
                uploadImage();
            }
            else if(action.equals(BROADCAST_ACTION_REMOVE_IMAGE))
            {
                // get image data
                int inspectionType = intent.getIntExtra(BROADCAST_DATA_INSPECTION_TYPE, ImageEntry.IMAGE_TYPE_ASSESSMENT);
                String inspectionId = intent.getStringExtra(BROADCAST_DATA_INSPECTION_ID);
                String imageName = intent.getStringExtra(BROADCAST_DATA_INSPECTION_IMAGE);

                // Removal needs type, name and inspection id to all match, and only the first
                // match is removed. With no match the queue is unchanged but is still saved.
                for(int i = 0; i < uploadImageList.size(); ++i)
                {
                    if(uploadImageList.get(i).getImageType() == inspectionType &&
                            uploadImageList.get(i).getImageName().equals(imageName) &&
                            uploadImageList.get(i).getInspectionId().equals(inspectionId))
                    {
                        uploadImageList.remove(i);
                        break;
                    }
                }

                // save data
                saveData();

                // update notification
                updateImageUploadNotification();

                printUploadImageList();
            }
            else if(action.equals(BROADCAST_ACTION_PREF_CHANGE))
            {
                // get data, update preferences
                isWifiImageUpload = intent.getBooleanExtra(BROADCAST_DATA_WIFI_IMAGE_UPLOAD, false);

                // Lets a queue that was waiting for wifi start at once when the option is switched
                // off.
                uploadImage();
            }
            else if(action.equals(BROADCAST_ACTION_ADD_RFI_NOTIFICATION))
            {
                // Once ten alerts are stored, new ones are ignored until a remove broadcast lowers
                // the count.
                if(nRFINotifications < 10) {
                    // get notification data, pop up notification
                    String title = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_TITLE_STRING);
                    String message = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_MESSAGE_STRING);
                    // get rfiID
                    notifyRfiId = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_RFI_ID_STRING);
                    Log.d(TAG, "notifyRfiId: " + notifyRfiId);

                    PqshNotification pqshNoty = new PqshNotification(notifyRfiId, title, message);

                    boolean exist = false;
                    // A repeated id is not added again, but every stored alert is still reposted
                    // below.
                    for (PqshNotification noty : rfiNotificationList) {
                        if(noty.id.equals(notifyRfiId)) {
                            exist = true;
                            break;
                        }
                    }
                    if(!exist)
                        rfiNotificationList.push(pqshNoty);
                    nRFINotifications = rfiNotificationList.size();

                    showRfiNotifications();
                }
            }
            else if(action.equals(BROADCAST_ACTION_REMOVE_RFI_NOTIFICATION))
            {
                // get notification data, cancel notification
                Log.d(TAG, "cancel notifyRfiId: " + notifyRfiId);

                String title = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_TITLE_STRING);
                String message = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_MESSAGE_STRING);
                // get rfiId
                notifyRfiId = intent.getStringExtra(BROADCAST_RFI_NOTIFICATION_RFI_ID_STRING);
                // Breaking right after remove() ends the for-each loop before its iterator's
                // next() can detect the change and throw ConcurrentModificationException.
                for (PqshNotification noty : rfiNotificationList)
                {
                    if(noty.id.equals(notifyRfiId)) {
                        rfiNotificationList.remove(noty);
                        break;
                    }
                }

                nRFINotifications = rfiNotificationList.size();

                // The cancelled id matches the one the notification was posted with: the RFI id's
                // hash on API 24 and above, and the shared notyIDRFI below that.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    nm.cancel(notifyRfiId.hashCode());
                else
                    nm.cancel(notyIDRFI);

                // Reposts the remaining alerts, then updates the group summary or, at zero alerts,
                // cancels it.
                showRfiNotifications();
            }
        }
    };

    /**
     * Stores the queue as a string set built from each entry's toString(). loadData() parses the
     * strings back with the ImageEntry(String) constructor, so the two must stay in step. A set
     * keeps no order and merges identical strings, so after a reload the queue follows the set's
     * iteration order, not the order in which images were queued.
     */
    private void saveData()
    {
        Log.d(TAG, "save data");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // image list
        Set<String> imageEntryList = new HashSet<>();
        for(ImageEntry entry : uploadImageList)
        {
            imageEntryList.add(entry.toString());
        }
        editor.putStringSet(PREF_DATA_IMAGE_LIST, imageEntryList);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void loadData()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Read from the default preferences under its settings key. After start, it changes only
        // through BROADCAST_ACTION_PREF_CHANGE.
        isWifiImageUpload = sharedPref.getBoolean("key_pref_wifi_image_upload", false);

        Set<String> imageEntryList = sharedPref.getStringSet(PREF_DATA_IMAGE_LIST, null);
        // Cleared first, so calling this again replaces the queue instead of duplicating it.
        uploadImageList.clear();
        if(imageEntryList != null)
        {
            for(String imageEntryString : imageEntryList)
            {
                ImageEntry imageEntry = new ImageEntry(imageEntryString);
                uploadImageList.add(imageEntry);
            }
        }

        Log.d(TAG, "loadData:");
        Log.d(TAG, "isWifiUpload: " + isWifiImageUpload);
        printUploadImageList();
    }

    /**
     * Registers the image upload and RFI alert channels. Then, still only on API 26 and above, it
     * puts the service in the foreground with a blank notification on the image upload channel
     * under id notyIDImageUpload. On older versions nothing in this class puts the service in the
     * foreground.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String name = getString(R.string.notification_channel_image_upload);
            String description = getString(R.string.notification_channel_image_upload_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID_IMAGE_UPLOAD, name, importance);
            channel.setDescription(description);

            String nameRfi = getString(R.string.notification_channel_rfi_notification);
            String descriptionRfi = getString(R.string.notification_channel_rfi_notification_description);
            int importanceRfi = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel channelRfi = new NotificationChannel(CHANNEL_ID_RFI_ALERT, nameRfi, importanceRfi);
            channelRfi.setDescription(descriptionRfi);

            // A channel must exist before any notification is posted on it, including the
            // foreground one below.
            nm.createNotificationChannel(channel);
            nm.createNotificationChannel(channelRfi);


            Intent intent = new Intent(this, MainActivity.class);
            int requestID = 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, 0);

            final android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_IMAGE_UPLOAD)
                    .setSmallIcon(R.drawable.ic_ioi_notification_logo)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(notyIDImageUpload, notification);
        }
    }

    /**
     * Builds and posts one notification. When type equals notyIDRFI it uses the RFI channel, group
     * and tap extras; otherwise it uses the image upload channel.
     */
    private void showNotification(String title, String message, int type, String notyRfiId) {

        String channelId = CHANNEL_ID_IMAGE_UPLOAD;
        if(type == notyIDRFI)
        {
            channelId = CHANNEL_ID_RFI_ALERT;
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_ioi_notification_logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if(type == notyIDRFI)
        {
            builder.setGroup(GROUP_KEY_RFI_ALERT);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(type == notyIDRFI) {

            // set intent data
            Log.d(TAG, "Notification: " + notyRfiId);
            Bundle bundle = new Bundle();
            // The tap intent carries a bundle under NOTIFICATION_INTENT_DATA with type code 1 and
            // the RFI id.
            bundle.putInt(NOTIFICATION_INTENT_DATA_NOTY_TYPE, 1);
            bundle.putString(NOTIFICATION_INTENT_DATA_NOTY_RFI_ID, notyRfiId);
            intent.putExtra(NOTIFICATION_INTENT_DATA, bundle);

        }
        // The request code is taken from the clock's low 28 bits, so it is never negative; for
        // example, a time whose low bits are 0x12345678 gives 0x2345678. Different request codes
        // keep separate PendingIntents, so FLAG_UPDATE_CURRENT only overwrites an earlier
        // notification's extras when two calls land on the same value.
        int id = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if(type == notyIDRFI) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Posted under the RFI id's hash so each RFI has its own slot. The group summary
                // count is then refreshed.
                nm.notify(notyRfiId.hashCode(), builder.build());
                updateRFIGroupNotification(nRFINotifications);
            }
            else {
                // Below API 24 every RFI shares id notyIDRFI, so each new one replaces the one
                // before.
                nm.notify(type, builder.build());
            }
        }
        else {
            Log.d(TAG, "Show notification: " + title + ":" + message + ":" + type);
            nm.notify(type, builder.build());
        }
    }

    private void updateImageUploadNotification()
    {
    }

    /**
     * Holds one RFI alert. Its id is the RFI id and is compared with equals() for duplicate checks
     * and removal.
     */
    class PqshNotification {
        public String id;
        public String title;
        public String message;
        public PqshNotification(String id, String title, String message)
        {
            this.id = id;
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Reposts every stored alert, not just the new one. Reposting an existing id updates that
     * notification in place.
     */
    private void showRfiNotifications() {

        String channelId = CHANNEL_ID_RFI_ALERT;

        // Below API 24 only one RFI notification is shown, and it goes through showNotification().
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (rfiNotificationList.size() > 0) {
                // only show the latest notification
                PqshNotification noty = rfiNotificationList.getLast();
                showNotification(noty.title, noty.message, notyIDRFI, noty.id);
            }
        }
        else {
            // Each alert goes out under its RFI id's hash, the same id the remove handler cancels.
            for (PqshNotification noty : rfiNotificationList) {
                String title = noty.title;
                String message = noty.message;
                String rfiId = noty.id;

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_ioi_notification_logo)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setGroup(GROUP_KEY_RFI_ALERT);

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // set intent data
                Log.d(TAG, "Notification: " + rfiId);
                Bundle bundle = new Bundle();
                bundle.putInt(NOTIFICATION_INTENT_DATA_NOTY_TYPE, 1);
                bundle.putString(NOTIFICATION_INTENT_DATA_NOTY_RFI_ID, rfiId);
                intent.putExtra(NOTIFICATION_INTENT_DATA, bundle);

                // The request code is the RFI's own (as its notification id), so each RFI keeps its
                // own rfiId extra when tapped, even when the loop posts several in one millisecond.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), rfiId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                nm.notify(rfiId.hashCode(), builder.build());
            }
            updateRFIGroupNotification(nRFINotifications);
        }
    }

    /**
     * Posts or clears the summary that bundles the RFI group, on API 24 and above only. A count of
     * 3 gives the text "3 RFI Notification(s)", and a count of zero or less cancels the summary.
     */
    private void updateRFIGroupNotification(int nNotification) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        if(nNotification <= 0)
        {
            nm.cancel(RFI_ALERT_GROUP_SUMMARY_ID);
        }
        else{
            String title = "RFI Notifications";
            String message = nNotification + " RFI Notification(s)";
            Notification summaryNotification = new NotificationCompat.Builder(this, CHANNEL_ID_RFI_ALERT)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_ioi_notification_logo)
                    //build summary info into InboxStyle template
                    .setStyle(new NotificationCompat.InboxStyle()
                            .setBigContentTitle(title)
                            .setSummaryText(message))
                    //specify which group this notification belongs to
                    .setGroup(GROUP_KEY_RFI_ALERT)
                    //set this notification as the summary for the group
                    .setGroupSummary(true)
                    .build();

            // Reposting under the same fixed id replaces the previous summary instead of adding
            // another.
            nm.notify(RFI_ALERT_GROUP_SUMMARY_ID, summaryNotification);
        }
    }


    /**
     * Returns true only when an HTTPS request to a public site answers 200. Any IOException,
     * including a connect timeout after 1.5 seconds, or any other status gives false. The call
     * blocks while connecting, so it must run off the main thread, as
     * checkInternetConnectionRunnable does.
     */
    static public boolean hasActiveInternetConnection() {

        boolean result = false;
        HttpURLConnection urlc = null;

        try {
            urlc = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();
            Log.d(TAG, "Internet connection: " + urlc.getResponseCode());
            result = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        } finally {
            // Releases the connection on every path, including a failed connect.
            if (urlc != null)
                urlc.disconnect();
        }
        return result;
    }

    /**
     * Logs the queue in order for debugging. It is called after each change to the queue and after
     * loading.
     */
    private void printUploadImageList()
    {
        Log.d(TAG, "UploadImageList:");
        for(ImageEntry entry : uploadImageList)
        {
            Log.d(TAG, "imageEntry: " + entry.toString());
        }
    }
}
