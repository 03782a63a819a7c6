/*
 * Asks a remote config service for the latest firmware or app version with a JSON POST. check runs
 * the request on an AsyncTask background thread, choosing downloadLatestVersion for BLE_FIRMWARE
 * and downloadAppLatestVersion otherwise. It hands the result to a Listener on the main thread: a
 * FirmwareVersion when one came back, or onDownloadError when the result is null or an exception
 * was thrown. Each request sends AppID, Timestamp and Sign headers and a body with keywords,
 * cmpmethod and a version channel. The server answers with a Code, plus Data on success or a
 * Message otherwise.
 */
package com.mivarex.toolbox.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mivarex.toolbox.Constants;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
    private static final String TAG = "VersionChecker";

    private static final String HOST_OVERSEA = "https://oversea-appcfg.vendor.example:443";
    /**
     * Read once at class load from the system property "toolbox.version.host", falling back to the
     * built-in default; every request URL is HOST + "/api/checkcfg/" + an id.
     */
    private static String HOST = System.getProperty("toolbox.version.host", "http://appcfg.vendor.example:8088");
    private static final String PATCH_APP_ID = "YOUR_PATCH_APP_ID";
    private static String appId = "YOUR_APP_ID";

    private Context mContext;
    private VersionType mVersionType;
    private String mRemoteAppVersion;
    /**
     * Sent as "keywords" by downloadPatchVersion; it starts as "0".
     */
    private String mPatchVersion;
    /**
     * Sent as "imei" in the patch request; it stays empty.
     */
    private String mImei;

    public VersionChecker(Context context, VersionType versionType) {
        mContext = context;
        mVersionType = versionType;
        mRemoteAppVersion = "0";
        mPatchVersion = "0";
        
        mImei = "";
        if (TextUtils.isEmpty(mImei)) {

        }
    }

    /**
     * The anonymous AsyncTask keeps a reference to this checker while the request runs; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    public void check(final String localVersion, final Listener listener) {
        // A new task is built on every call, since an AsyncTask instance can be executed only
        // once.
        new AsyncTask<Void, Void, FirmwareVersion>() {
            @Override
            protected FirmwareVersion doInBackground(Void... voids) {
                try {
                    // The version type picks the endpoint channel; any type other than
                    // BLE_FIRMWARE uses the app request.
                    return mVersionType == VersionType.BLE_FIRMWARE ? downloadLatestVersion(localVersion) : downloadAppLatestVersion(localVersion);
                } catch (JSONException | IOException e) {
                    // Network and JSON failures become a null result, which turns into
                    // onDownloadError.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(FirmwareVersion firmwareVersion) {
                // With a null listener the result is dropped without notice.
                if (listener != null) {
                    if (firmwareVersion != null) {
                        listener.onNewVersionFound(firmwareVersion);
                    } else {
                        listener.onDownloadError();
                    }
                }
            }
        }.execute();
    }

    /**
     * Uses the patch app id and 30-second timeouts instead of 10. It returns true only when Code
     * is 0; the key words and file URL are only logged.
     */
    private boolean downloadPatchVersion() throws IOException, JSONException {
        URL url = new URL(HOST + "/api/checkcfg/" + PATCH_APP_ID);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("AppID", PATCH_APP_ID);
        // Formats the current time in the device's default time zone as "yyyy-MM-dd HH:mm:ss", for
        // example, date then time to the second.
        String requestTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        connection.setRequestProperty("Timestamp", requestTime);
        // Sign is sent as an empty string.
        connection.setRequestProperty("Sign", "");
        connection.setRequestProperty("Connection", "close");
        connection.setDoInput(true);
        // setDoOutput(true) is needed before getOutputStream can write the JSON body.
        connection.setDoOutput(true);

        JSONObject params = new JSONObject();
        params.put("keywords", mPatchVersion);
        params.put("cmpmethod", 1);
        params.put("version", "BsPeripheral");
        params.put("imei", mImei);

        // The writer uses the platform default charset and is closed before getResponseCode, so
        // the whole body is sent before the status is read.
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(params.toString());
        writer.close();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body yields "", which makes the JSONObject constructor throw.
            Scanner s = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String responseMsg = s.hasNext() ? s.next() : "";
            s.close();

            Log.d(TAG, "responseMsg = " + responseMsg);

            JSONObject jsonObject = new JSONObject(responseMsg);
            // getInt throws JSONException if "Code" is missing, and that exception propagates to
            // the caller.
            int code = jsonObject.getInt("Code");
            if (code == 0) {
                jsonObject = jsonObject.getJSONObject("Data");
                String keywords = jsonObject.getString("KeyWords");
                String fileUrl = jsonObject.getString("FileUrl");

                Log.d(TAG, "patchFileUrl = " + fileUrl + " version:" + keywords);

                return true;
            } else {
                String message = jsonObject.getString("Message");
                Log.d(TAG, "message = " + message);
            }
        }
        // Reached only when the status isn't 200 or Code isn't 0; the success return above exits
        // before it.
        connection.disconnect();
        return false;
    }

    /**
     * Posts the local version under channel "cooler", or "coolerdev" when
     * Constants.isMainVersion() is false. On Code 0 it returns the server's key words and file
     * URL, with description null and fileSize 0.
     */
    private static FirmwareVersion downloadLatestVersion(String localVersion) throws IOException, JSONException {
        URL url = new URL(HOST + "/api/checkcfg/" + appId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("AppID", appId);
        String requestTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        connection.setRequestProperty("Timestamp", requestTime);
        connection.setRequestProperty("Sign", "");
        connection.setRequestProperty("Connection", "close");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        JSONObject params = new JSONObject();
        params.put("keywords", localVersion);
        params.put("cmpmethod", 1);
        params.put("version", Constants.isMainVersion() ? "cooler" : "coolerdev");

        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(params.toString());
        writer.close();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Scanner s = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String responseMsg = s.hasNext() ? s.next() : "";
            s.close();

            Log.d(TAG, "responseMsg = " + responseMsg);

            JSONObject jsonObject = new JSONObject(responseMsg);
            int code = jsonObject.getInt("Code");
            if (code == 0) {
                jsonObject = jsonObject.getJSONObject("Data");
                String keywords = jsonObject.getString("KeyWords");
                String fileUrl = jsonObject.getString("FileUrl");

                Log.d(TAG, "fileUrl = " + fileUrl);

                // The two-argument constructor fills description with null and fileSize with 0.
                return new FirmwareVersion(keywords, fileUrl);
            } else {
                String message = jsonObject.getString("Message");
                Log.d(TAG, "message = " + message);
            }
        }
        connection.disconnect();
        return null;
    }

    /**
     * Same request as the firmware check, but on channel "app" or "appdev", and it also reads
     * Description and FileLen from Data.
     */
    private static FirmwareVersion downloadAppLatestVersion(String localVersion) throws IOException, JSONException {
        URL url = new URL(HOST + "/api/checkcfg/" + appId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("AppID", appId);
        String requestTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        connection.setRequestProperty("Timestamp", requestTime);
        connection.setRequestProperty("Sign", "");
        connection.setRequestProperty("Connection", "close");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        JSONObject params = new JSONObject();
        params.put("keywords", localVersion);
        params.put("cmpmethod", 1);
        params.put("version", Constants.isMainVersion() ? "app" : "appdev");

        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(params.toString());
        writer.close();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Scanner s = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String responseMsg = s.hasNext() ? s.next() : "";
            s.close();

            Log.d(TAG, "responseMsg = " + responseMsg);

            JSONObject jsonObject = new JSONObject(responseMsg);
            int code = jsonObject.getInt("Code");
            if (code == 0) {
                jsonObject = jsonObject.getJSONObject("Data");
                String keywords = jsonObject.getString("KeyWords");
                String fileUrl = jsonObject.getString("FileUrl");
                String description = jsonObject.getString("Description");
                int fileLen = jsonObject.getInt("FileLen");

                Log.d(TAG, "fileUrl = " + fileUrl);

                return new FirmwareVersion(keywords, fileUrl, description, fileLen);
            } else {
                String message = jsonObject.getString("Message");
                Log.d(TAG, "message = " + message);
                // A reply of Code 100 yields FirmwareVersion(localVersion, "0"). For local "1.2.0"
                // the listener gets version "1.2.0" with downloadUrl "0", through
                // onNewVersionFound rather than onDownloadError.
                if (code == 100) {
                    // 当前已是最新版本，将最新版本号返回
                    return new FirmwareVersion(localVersion, "0");
                }
            }
        }
        connection.disconnect();
        return null;
    }

    /**
     * Both callbacks run on the main thread, from onPostExecute.
     */
    public interface Listener {
        /**
         * callback when get the latest version
         *
         * @param firmwareVersion the latest version
         */
        void onNewVersionFound(FirmwareVersion firmwareVersion);

        /**
         * callback when an error occurs during get the latest version
         */
        void onDownloadError();
    }

    /**
     * Picks which request check sends.
     */
    public enum VersionType {
        /**
         * 遥控器固件
         */
        BLE_FIRMWARE,
        /**
         * APP版本
         */
        APP
    }

    /**
     * Holds public, mutable fields; the package-private constructors chain down to the
     * four-argument one, filling null for description and 0 for fileSize when they are left out.
     */
    public static class FirmwareVersion {
        public String version;
        public String downloadUrl;
        public String description;
        public int fileSize;

        FirmwareVersion(String v, String dUrl) {
            this(v, dUrl, null);
        }

        FirmwareVersion(String v, String dUrl, String desc) {
            this(v, dUrl, desc, 0);
        }

        /**
         * fSize holds the FileLen value from the app reply; the other paths leave it at 0.
         */
        FirmwareVersion(String v, String dUrl, String desc, int fSize) {
            version = v;
            downloadUrl = dUrl;
            description = desc;
            fileSize = fSize;
        }

        /**
         * Used by logging; null fields print as "null".
         */
        @Override
        public String toString() {
            return "FirmwareVersion{" +
                    "version='" + version + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", description='" + description + '\'' +
                    ", fileSize=" + fileSize +
                    '}';
        }
    }
}
