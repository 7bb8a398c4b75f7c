/*
 * Shows a PDF from a URL. When an installed app can view PDFs, it keeps a local copy under a
 * folder picked by the PDF type and opens it through a FileProvider URI. Otherwise it asks the
 * user whether to view the URL in Google Drive's online viewer. A cached copy is reused unless the
 * given revision date is later than the file's last-modified time; in that case the copy is
 * deleted and fetched again through DownloadManager. During the download a progress dialog is
 * shown, and a broadcast receiver matches completion by the download ID, which it shares with the
 * enqueuing code through a one-element array.
 */
package com.velritix.ehs.other;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velritix.ehs.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class PDFTools {
    /**
     * The PDF URL is appended to this prefix as is and sent with the HTML MIME type, so whatever
     * handles web pages opens it.
     */
    private static final String GOOGLE_DRIVE_PDF_READER_PREFIX = "http://drive.google.com/viewer?url=";
    private static final String HTML_MIME_TYPE = "text/html";
    private static final String PDF_MIME_TYPE = "application/pdf";
    private static final String TAG = "PDFTools";

    /**
     * These values choose the subfolder under the report folder. Any other value leaves the file
     * directly in the report folder.
     */
    public static final int PDF_TYPE_ASSESSMENT = 0;
    public static final int PDF_TYPE_RFI = 1;
    public static final int PDF_TYPE_INSTRUCTION = 2;


    /**
     * The filename must not be null. The suffix check is case-sensitive: "report" becomes
     * "report.pdf", while "report.PDF" becomes "report.PDF.pdf".
     */
    public static void showPDFUrl(Context context, int pdfType, String pdfUrl, String filename, Date revisionDate) {
        // If PDF doesn't end with .pdf, append it
        if (!filename.endsWith(".pdf")) {
            filename += ".pdf";
        }

        if (isPDFSupported(context)) {
            downloadAndOpenPDF(context, pdfType, pdfUrl, filename, revisionDate);
        } else {
            askToOpenPDFThroughGoogleDrive(context, pdfUrl);

        }
    }

    /**
     * The path is built relative to the external storage root. The same relative path is later
     * given to setDestinationInExternalPublicDir, so the finished download lands exactly where the
     * file points. For example, an assessment gives parent/report/assessment/name.pdf.
     */
    private static void downloadAndOpenPDF(Context context, int pdfType, String pdfUrl, String filename, Date revisionDate) {
        String actualFilePath = context.getString(R.string.local_parent_folder) + File.separator +
                context.getString(R.string.local_report_folder);

        if (pdfType == PDF_TYPE_ASSESSMENT) {
            actualFilePath += File.separator + context.getString(R.string.local_assessment_folder);
        } else if (pdfType == PDF_TYPE_RFI) {
                actualFilePath += File.separator + context.getString(R.string.local_rfi_folder);
        } else if (pdfType == PDF_TYPE_INSTRUCTION) {
            actualFilePath += File.separator + context.getString(R.string.local_instruction_folder);
        }

        // Create File object for the local file path
        final File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + actualFilePath + File.separator + filename);
        Log.e(TAG, "File Path:" + file);
        // A null revision date accepts any cached copy. Otherwise the copy is kept only if its
        // last-modified time is not before the revision date; a newer revision deletes it and
        // falls through to a fresh download.
        if (file.exists()) {
            Date fileDate = new Date(file.lastModified());
            if (revisionDate != null) {
                // Revision Date is later than File Date
                if (revisionDate.after(fileDate)) {
                    //delete the file from device.
                    file.delete();
                } else {
                    openPDF(context, file);
                    return;
                }
            } else {
                openPDF(context, file);
                return;
            }
        }
        // show progress dialog
        final ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.pdf_show_local_progress_title),
                context.getString(R.string.pdf_show_local_progress_content), true);
        // A one-element array lets the anonymous receiver read the ID that enqueue assigns after
        // the receiver is registered. It stays -1 until then.
        final long[] downloadId = {-1};
        // The receiver is registered before enqueue, so a completion broadcast cannot arrive while
        // nothing is listening.
        try {
            // Create a DownloadManager.Request with PDF URI
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));

            // Set the destination directory
            request.setDestinationInExternalPublicDir(actualFilePath, filename);

            // Get DownloadManager instance
            final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Called when download completes
            context.registerReceiver(new BroadcastReceiver() {
                // This runs for any DownloadManager completion while registered. Only the
                // completion of this download acts.
                @Override
                public void onReceive(Context context, Intent intent) {

                    // If the dialog is not shown, the request failed: unregister and return
                    if (!dialog.isShowing()) {
                        context.unregisterReceiver(this);
                        return;
                    }

                    // Another download completed, keep waiting for this one
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0])
                        return;

                    // Unregister BroadcastReceiver
                    context.unregisterReceiver(this);

                    // Dismiss the dialog
                    dialog.dismiss();

                    // Get the download ID
                    //noinspection ConstantConditions
                    long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    // Query the DownloadManager for the completed Download
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(ref));

                    // Check if file is downloaded successfully
                    if (c.moveToFirst()) {
                        // Only STATUS_SUCCESSFUL opens the file. Any other status, or an empty
                        // query result, just leaves the dialog dismissed with nothing opened.
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Open the file
                            openPDF(context, file);
                        }
                    }
                    c.close();
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // Enqueue the download to DownloadManager
            downloadId[0] = dm.enqueue(request);
        } catch (Exception e) {
            // Any exception in parsing, registration or enqueueing lands here. Dismissing the
            // dialog also makes a receiver that is already registered unregister itself on the
            // next completion broadcast.
            Log.e(TAG, e.toString());
            // Dismiss the dialog
            dialog.dismiss();

            MyUtil.getInstance().showToast(context, "Error downloading pdf");
        }
    }

    /**
     * The No button has no listener, so it only closes the dialog. Only Yes goes on to the online
     * viewer.
     */
    public static void askToOpenPDFThroughGoogleDrive(final Context context, final String pdfUrl) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.pdf_show_online_dialog_title)
                .setMessage(R.string.pdf_show_online_dialog_question)
                .setNegativeButton(R.string.pdf_show_online_dialog_button_no, null)
                .setPositiveButton(R.string.pdf_show_online_dialog_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PDFTools.openPDFThroughGoogleDrive(context, pdfUrl);
                    }
                }).show();
    }

    /**
     * startActivity throws ActivityNotFoundException if no app handles the view intent.
     */
    public static void openPDFThroughGoogleDrive(Context context, String pdfUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(GOOGLE_DRIVE_PDF_READER_PREFIX + pdfUrl), HTML_MIME_TYPE);
        context.startActivity(intent);
    }

    /**
     * The authority is the package name plus ".fileprovider". It must match a provider declared in
     * the manifest, and the file must lie inside that provider's configured paths, or
     * getUriForFile throws IllegalArgumentException. The read-permission flag lets the chosen
     * viewer open the content URI.
     */
    public static final void openPDF(Context context, File file) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), PDF_MIME_TYPE);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(pdfIntent);
    }

    /**
     * Only intent resolution is queried, so the probe file never has to exist. MATCH_DEFAULT_ONLY
     * counts only activities that accept implicit intents, and one match is enough to return true.
     */
    public static boolean isPDFSupported(Context context) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");
        target.setDataAndType(Uri.fromFile(file), PDF_MIME_TYPE);
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfo.size() > 0;
    }

    /**
     * Returns the filename from the Content-Disposition header, "download.pdf" when the header is
     * absent or names no file, or null on a URL or I/O error. For example, attachment;
     * filename="a.pdf" gives a.pdf.
     */
    static class GetFileInfo extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                // params[0] is the URL to probe. Only the first argument is read.
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                connection.setInstanceFollowRedirects(false);
                String fileName = "download.pdf";
                if (connection.getHeaderField("Content-Disposition") != null
                        && connection.getHeaderField("Content-Disposition").contains("filename=")) {
                    fileName = connection.getHeaderField("Content-Disposition");
                    // Everything after the first "filename=" is kept, with quotes removed and ends
                    // trimmed. For example, inline; filename=r 1.pdf; size=9 gives "r 1.pdf;
                    // size=9".
                    fileName = fileName.split("filename=")[1].replace("filename=", "")
                            .replace("\"", "").trim();
                }

                return fileName;
            } catch (MalformedURLException e) {
                // Both a malformed URL and an I/O failure fall through to the null return; only
                // the first prints a stack trace.
                e.printStackTrace();
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
        }
    }
}
