/*
 * Gathers the platform and network calls the app uses: device identity, screen size, HTTP GET and
 * POST with a Basic auth header built from the screen id and secret, JSON parsing with the shared
 * date pattern, MD5 of files, file moves and DownloadManager requests. An instance keeps only a
 * Context, used to reach system services, and a logger. Network and file failures are logged or
 * turned into null or false rather than thrown, so callers must check every result.
 */
package com.lannevex.reklamoid.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.GsonBuilder;
import com.lannevex.reklamoid.services.data.Converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device facts, the server calls with the screen's credentials, files and downloads.
 */
public class Util {
    /**
     * Used as the log tag, so messages carry the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    private final Context mContext;
    private final IEventLogger mLogger;

    public Util(Context context, IEventLogger logger, IPreferencesHelper preferencesHelper) {
        mContext = context;
        mLogger = logger;
    }

    /**
     * The MAC address of wlan0 as "AA:BB:CC:DD:EE:FF", or the Android id when it can't be read.
     */
    public String getMacAddressOrIfFailedAndroidId() {
        try {
            // getByName returns null when there is no wlan0 interface, and getHardwareAddress may
            // also return null. In both cases the method falls through to the Android id.
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two upper-case hex digits, joined by colons. A negative
                    // byte such as -86 prints as AA because the formatter adds 256.
                    address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (Exception e) {
            // Any exception, such as a SocketException, is logged as a warning, and the Android id
            // is then returned.
            mLogger.w(TAG, "Cannot read the MAC address", e);
        }
        return getAndroidId();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The real size of the display in pixels, under "width" and "height".
     */
    public Map<String, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        Map<String, Integer> size = new HashMap<>();
        size.put("width", metrics.widthPixels);
        size.put("height", metrics.heightPixels);
        return size;
    }

    /**
     * HTTP Basic with the screen id as user and the secret as password.
     */
    public String createHeaderForAuth(String secret, String screenId) {
        // NO_WRAP keeps the encoded text free of line breaks, which a header value cannot contain.
        // For example, screen id "a" and secret "b" give "a:b", so the header is "Basic YTpi".
        return "Basic " + Base64.encodeToString((screenId + ":" + secret).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The body of a GET as text, or null when the request fails or the status is not 200.
     */
    public String getStringFromServer(String authHeader, String url) {
        HttpURLConnection connection = null;
        try {
            // Opening the connection sends nothing yet; getResponseCode below performs the
            // request.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", authHeader);
            // Only a status of exactly 200 counts. A 204, or a redirect the connection did not
            // follow, also gives null, the same as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // copy closes the input stream when it reaches the end. The disconnect in finally runs
            // on every path, including the early null return.
            copy(connection.getInputStream(), body);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            mLogger.w(TAG, "GET failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the object as JSON; true when the server answers with a 2xx status.
     */
    public boolean postJsonObjectToServer(String authHeader, String url, Object object, GsonBuilder gsonBuilder) {
        HttpURLConnection connection = null;
        try {
            // setDateFormat also changes the caller's builder, because GsonBuilder setters return
            // the same builder. Serializing before connecting means a serialization failure never
            // opens a connection.
            byte[] json = gsonBuilder.setDateFormat(Converter.DatePattern).create().toJson(object).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput must come before getOutputStream, or the output stream cannot be
            // obtained.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", authHeader);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json);
            // Closing the body before asking for the status completes the request; getResponseCode
            // then waits for the reply.
            out.close();
            int status = connection.getResponseCode();
            // Any 2xx status counts: 200 and 204 give true, while 302 or 401 give false.
            return status >= 200 && status < 300;
        } catch (IOException e) {
            // A failure while writing the body or reading the status is logged and reported as
            // false, never thrown.
            mLogger.w(TAG, "POST failed: " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses JSON into the given class; null JSON gives null.
     */
    public Object getJsonObjectFromString(String json, Class<?> type) {
        // Builds a new Gson on each call with the shared date pattern, so dates parse the same way
        // they were posted. Malformed JSON throws JsonSyntaxException rather than returning null,
        // and the caller must cast the result.
        return new GsonBuilder().setDateFormat(Converter.DatePattern).create().fromJson(json, type);
    }

    /**
     * The MD5 of the file as lowercase hex, or null when it can't be read.
     */
    public String generateMD5Hash(String filePath) {
        try {
            // Reads the file in 8 KB blocks, so large media files are hashed without being loaded
            // whole.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(filePath);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, read);
                }
            } finally {
                // Closed in finally, so a read error does not leave the file open.
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Lower-case hex, two digits per byte, so the 16 digest bytes become 32
                // characters. The receiver test upper-cases the result before storing it as a
                // checksum.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file or an unavailable algorithm, gives null rather
            // than an exception.
            return null;
        }
    }

    /**
     * Moves the file into the folder under its own name; returns its new path, or null.
     */
    public String moveFile(File file, String directory) {
        File target = new File(directory, file.getName());
        // renameTo returns false instead of throwing, for example when the target is on another
        // file system. The failure is logged, the method returns null and the source file stays
        // where it was.
        if (!file.renameTo(target)) {
            mLogger.e(TAG, "Cannot move " + file + " to " + directory);
            return null;
        }
        return target.getAbsolutePath();
    }

    /**
     * Hands the download to Android's download service, into the public folder of the given type.
     */
    public long downloadFile(Long playlistItemID, String title, String fileName, String directoryType, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        // The playlist item id goes into the description. The APK download in the tests passes -1
        // here.
        request.setDescription("Playlist Item ID:" + playlistItemID);
        // The file goes into the shared public folder for that type, under a name the caller
        // chooses; the receiver test uses the checksum plus an extension.
        request.setDestinationInExternalPublicDir(directoryType, fileName);
        // Returns the id DownloadManager assigns, which identifies this download in later queries
        // and in the completion broadcast.
        return downloadManager().enqueue(request);
    }

    /**
     * The local URIs, which end in the file names, of the downloads still queued or running.
     */
    public List<String> getFilesInQueue() {
        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any of the three. Finished
        // and failed downloads are left out.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        List<String> files = new ArrayList<>();
        Cursor cursor = downloadManager().query(query);
        try {
            while (cursor.moveToNext()) {
                // When a destination is set, as downloadFile does, this column holds the target
                // file URI from the start.
                files.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return files;
    }

    public boolean isDeviceIsOnline() {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        return network != null && network.isConnected();
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Closes the input but not the output; the only caller passes an in-memory buffer.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
    }
}
