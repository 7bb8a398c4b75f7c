/*
 * Stateless helpers shared through one eagerly created instance: date conversion, unpacking of
 * bit-packed timestamps, string handling, toasts, EXIF orientation and JSON output.
 * convertFlashAirDateToUnixDate formats its fields in exactly the colon-separated pattern that
 * convertStringDateToUnixTime parses, so the two patterns must change together.
 */
package com.velritix.ehs.other;

import android.content.Context;
import android.media.ExifInterface;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyUtil {

    private static final MyUtil instance = new MyUtil();

    public static MyUtil getInstance() { return instance; }

    private MyUtil(){}

    /**
     * Formats in the device's default time zone, taken from a new Calendar on each call.
     */
    public String convertUnixTimestampToString (long unixSeconds){
        Date date = new Date(unixSeconds);
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // Format for output "yyyy-MM-dd HH:mm:ss" (24Hr)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    /**
     * If parsing fails, the current time is returned instead of throwing, so callers cannot tell a
     * bad string from the present moment.
     */
    public long convertStringDateToUnixTime(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        try {
            return f.parse(date).getTime();

        } catch (ParseException e) {
            e.printStackTrace();
            return new Date().getTime();
        }
    }

    /**
     * Always formats in the Asia/Kuala_Lumpur zone with US locale symbols, whatever the device
     * settings.
     */
    public String convertDateToString (String dateFormat, Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        return dateFormatter.format(date);
    }

    /**
     * Each time is truncated to the start of its UTC day before subtracting, so 23:00 on one day
     * and 01:00 the next give 1, not 0.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() / 1000 / 60 / 60 / 24 * 1000 * 60 * 60 * 24 - d1.getTime() / 1000 / 60 / 60 / 24 * 1000 * 60 * 60 * 24;
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Requires at least one character: an empty string makes substring(0, 1) throw. Given "hELLO",
     * it returns "Hello".
     */
    public String capitalizeFirstCharactor(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * DATE      bit   5bit=Day 4bit=Month  7bit=Year(+1980)
     * TIME      bit   5bit= seconds / 2 6bit=mins   5bit=hour
     * @param DATE
     * @param TIME
     * @return Unix time in milliseconds
     */

    public long convertFlashAirDateToUnixDate (int DATE, int TIME) {
        // Date bits 15 to 9 hold the years since 1980, bits 8 to 5 the month and bits 4 to 0 the
        // day. Time bits 15 to 11 hold the hour, bits 10 to 5 the minutes and bits 4 to 0 half the
        // seconds. For example, a seconds field of 29 gives 58, and a year field of 10 gives 1990.
        String myDateFormat = "%d:%02d:%02d %02d:%02d:%02d";

        int year, month, day, hour, min, sec;

        year = ( ( (DATE & 0xFE00) >>> 9 ) + 1980 );
        month = ( (DATE & 0x01E0) >>> 5 );
        day = (DATE & 0x001F);

        hour = ( ( TIME & 0xF800  ) >> 11 );
        min = ( ( TIME & 0x07E0 ) >> 5 );
        sec = ( (TIME & 0x001F) * 2 );

        String myDate = String.format(Locale.US, myDateFormat, year, month, day, hour, min, sec);
        return convertStringDateToUnixTime(myDate);
    }

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * With no slash, lastIndexOf returns -1 and the whole string comes back; "a/b/c.jpg" gives
     * "c.jpg", and a trailing slash gives an empty string.
     */
    public String getFilenameFromPath(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Returns 0 for a missing file, a read error or any orientation other than the four plain
     * rotations.
     */
    public int getImageExifOrientation(String path) {
        int orientation = 0;
        File image = new File(path);

        if (image.exists()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (rotation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        orientation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    /**
     * Creates a new Gson for each call and serializes the object's fields by reflection.
     */
    public String objectToGson(Object mObj) {
        Gson gson = new Gson();
        return gson.toJson(mObj);
    }
}
