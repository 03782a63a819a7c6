/*
 * Downloads an update file over HTTP into the app's files directory behind a progress dialog that
 * cannot be cancelled. For the app type it then hands the file path to the DownloadListener; for
 * the firmware type it pushes the file through OTAManager to the peripheral at the given MAC
 * address. setDownloadListener must be called before the dialog is shown, since the download
 * starts only when a listener is set. For firmware, download progress fills 0 to 50 and
 * OTAManager's callbacks to this OnUpgradeListener fill the rest. onDestroy cancels the task and
 * unregisters from OTAManager.
 */
package com.mivarex.toolbox.ota;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivarex.toolbox.R;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.support.v4.app.DialogFragment;

public class FirmwareUpdateDialog extends DialogFragment implements OTAManager.OnUpgradeListener {
    private static final String TAG = "FirmwareUpdateDialog";

    /**
     * Any type other than TYPE_FIRMWARE is handled as an app download.
     */
    public static final String TYPE_APP = "app";
    public static final String TYPE_FIRMWARE = "firmware";
    private final static String ARG_NEW_VERSION = "new_version";
    private final static String ARG_DOWNLOAD_URL = "download_url";
    private final static String ARG_DOWNLOAD_SIZE = "download_size";
    private final static String ARG_PERIPHERAL_MAC_ADDRESS = "peripheral_mac_address";
    private final static String ARG_TYPE = "type";
    private TextView mMessageTextView;
    private ProgressBar mProgressBar;
    private String mType;
    private DownloadListener mDownloadListener;
    private DownloadAsyncTask mDownloadTask;

    /**
     * Leaves the download size unset, so download() reads 0 and falls back to stepped progress.
     */
    public static FirmwareUpdateDialog newInstance(String newVersion, String downloadUrl, String peripheralMac, String type) {
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putString(ARG_NEW_VERSION, newVersion);
        args.putString(ARG_DOWNLOAD_URL, downloadUrl);
        args.putString(ARG_PERIPHERAL_MAC_ADDRESS, peripheralMac);
        dialog.setArguments(args);

        return dialog;
    }

    public static FirmwareUpdateDialog newInstance(VersionChecker.FirmwareVersion firmwareVersion, String peripheralMac, String type) {
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putString(ARG_NEW_VERSION, firmwareVersion.version);
        args.putString(ARG_DOWNLOAD_URL, firmwareVersion.downloadUrl);
        args.putInt(ARG_DOWNLOAD_SIZE, firmwareVersion.fileSize);
        args.putString(ARG_PERIPHERAL_MAC_ADDRESS, peripheralMac);
        dialog.setArguments(args);

        return dialog;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.mDownloadListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_firmware_update, null);
        mMessageTextView = root.findViewById(R.id.message);
        mProgressBar = root.findViewById(R.id.progress);
        mProgressBar.setMax(100);
        mType = getArguments().getString(ARG_TYPE);
        String title = null;
        if (TYPE_FIRMWARE.equals(mType)) {
            title = getString(R.string.update_device_firmware);
        } else {
            title = getString(R.string.download_title);
            // For app downloads the message view is cleared, leaving only the title and the
            // progress bar.
            mMessageTextView.setText("");
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(root)
                .setCancelable(false)
                .create();
        // The system recreates this dialog without its listener, and the first instance stops its
        // download and OTA reports at its destroy: a recreated one starts no second download and
        // closes.
        if (mDownloadListener != null) {
            download();
        } else {
            dismissAllowingStateLoss();
        }
        // DialogFragment applies this to its dialog, so back press and outside touches cannot
        // close it while the download or OTA runs.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so no success or error reaches the listener
        // after destruction.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        // Unregisters so that later OTA callbacks no longer touch this fragment's views.
        OTAManager.getInstance().setOnUpgradeListener(null);
    }

    private void download() {
        String newVersion = getArguments().getString(ARG_NEW_VERSION);
        String downloadUrl = getArguments().getString(ARG_DOWNLOAD_URL);
        int size = getArguments().getInt(ARG_DOWNLOAD_SIZE);
        // Keeps the part after the last slash, so a URL path ending in /fw/v2.bin saves to
        // files/v2.bin, overwriting any file with that name.
        String filename = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

        File downloadFile = new File(getContext().getFilesDir(), filename);
        Log.i(TAG, "download:  newVersion:" + newVersion + ", downloadUrl:" + downloadUrl + ", size:" + size);
        // Shows a sliver of progress at once, before the task's first report.
        mProgressBar.setProgress(1);
        // getInt returns 0 when the size was never put, which selects the unknown-size path.
        if (size == 0) {
            download(downloadUrl, downloadFile.getAbsolutePath());
        } else {
            download(downloadUrl, downloadFile.getAbsolutePath(), size);
        }
    }

    /**
     * Runs on the main thread from onPostExecute. For firmware, the bar is set to 50 to mark the
     * download as half done, then OTAManager is initialised, this fragment is registered and the
     * device is connected with the file path; the dialog stays open until onSuccess or onError.
     * For an app, the dialog closes and the path goes to the listener.
     */
    private void onDownloadSucceed(String path) {
        if (TYPE_FIRMWARE.equals(mType)) {
            mProgressBar.setProgress(50);
            String deviceMac = getArguments().getString(ARG_PERIPHERAL_MAC_ADDRESS);
            OTAManager.getInstance().init(getContext());
            OTAManager.getInstance().setOnUpgradeListener(this);
            OTAManager.getInstance().connectDeviceToOTA(deviceMac, path, null);
        } else {
            mProgressBar.setProgress(100);
            dismissAllowingStateLoss();
            mDownloadListener.onDownloadSucceed(path);
        }
    }

    private void onDownloadError() {
        dismissAllowingStateLoss();
        mDownloadListener.onDownloadError();
    }

    @Override
    public void onProgressChanged(int progress) {
        int temp = mProgressBar.getProgress();
        Log.d(TAG, "onProgressChanged  progress:" + progress);
        // Keeps the bar from moving back: if OTA reports 30 while the bar already shows 50 from
        // the download, it stays at 50.
        if (progress < temp){
            progress = temp;
        }
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onSuccess() {
        dismissAllowingStateLoss();
        // Passes the literal "success" rather than a file path, so for the firmware type the
        // argument is not a location.
        mDownloadListener.onDownloadSucceed("success");
    }

    @Override
    public void onError() {
        dismissAllowingStateLoss();
        mDownloadListener.onDownloadError();
    }

    public interface DownloadListener {
        void onDownloadSucceed(String outputFilePath);
        void onDownloadError();
    }

    private void download(String url, String outputFilePath) {
        download(url, outputFilePath, 0);
    }

    /**
     * A size of 0 means unknown, and the task then reports stepped progress instead of a
     * percentage.
     */
    private void download(String url, String outputFilePath, int size) {
        mDownloadTask = new DownloadAsyncTask(outputFilePath, mTaskListener, size);
        mDownloadTask.execute(url);
    }

    private DownloadAsyncTask.TaskListener mTaskListener = new DownloadAsyncTask.TaskListener() {

        @Override
        public void onTaskSucceed(String outputFilePath) {
            onDownloadSucceed(outputFilePath);
        }

        @Override
        public void onTaskError() {
            onDownloadError();
        }

        @Override
        public void onTaskProgress(int progress) {
            if (mProgressBar != null) {
                // Firmware download fills only the first half; the OTA transfer fills the rest
                if (TYPE_FIRMWARE.equals(mType)) {
                    // A task progress of 80 shows as 40.
                    progress = progress / 2;
                }
                mProgressBar.setProgress(progress);
            }
        }
    };

    /**
     * Being static, the task reaches the fragment only through the TaskListener it is given.
     * doInBackground runs off the main thread, while onProgressUpdate and onPostExecute run on it.
     */
    static class DownloadAsyncTask extends AsyncTask<String, Integer, String> {
        private String mLocalPath;
        private TaskListener mListener;
        private int mDownloadSize;

        DownloadAsyncTask(String localPath, TaskListener listener, int downloadSize) {
            this.mLocalPath = localPath;
            this.mListener = listener;
            this.mDownloadSize = downloadSize;
        }

        @Override
        protected String doInBackground(String... urls) {
            return downloadFile(urls[0], mLocalPath);
        }

        @Override
        protected void onPostExecute(String outputFilePath) {
            if (TextUtils.isEmpty(outputFilePath)) {
                mListener.onTaskError();
            } else {
                mListener.onTaskSucceed(outputFilePath);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "onProgressUpdate, value:" + values[0]);
            mListener.onTaskProgress(values[0]);
        }

        // Returns the local path on success, null on a failed request or I/O error
        private String downloadFile(String url, String outputFilePath) {
            FileOutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Only the connect phase is limited, to 30 seconds; no read timeout is set here.
                connection.setConnectTimeout(30000);
                // getResponseCode sends the request. On any status other than 200 the method
                // returns before the final publishProgress(100), though finally still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                publishProgress(1);
                InputStream inputStream = connection.getInputStream();
                Log.d(TAG, "mLocalAppPath = " + outputFilePath);
                outputStream = new FileOutputStream(new File(outputFilePath));
                byte[] buffer = new byte[1024];
                int downloaded = 0;
                int count = 0;
                int step = 1;
                int read;
                // Cancellation is checked before each read. A cancelled task stops writing and
                // returns the path of the partial file, but AsyncTask then calls onCancelled
                // instead of onPostExecute.
                while (!isCancelled() && (read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    downloaded += read;
                    // Report progress every 100 chunks; without a known size, advance a fake step
                    if (count++ % 100 == 0 && step < 99) {
                        if (mDownloadSize != 0) {
                            // Reports fire on chunks 0, 100, 200 and so on. If each read fills
                            // 1024 bytes and the size is 2,000,000, then 101 reads give 103,424
                            // bytes and 103424*100/2000000 = 5. The long multiply keeps
                            // downloaded*100 from overflowing an int above about 21 MB.
                            publishProgress((int) (downloaded * 100L / mDownloadSize));
                        } else {
                            // Without a size, the bar climbs 2, 3 and so on, and stops at 99
                            // because the step < 99 check then fails.
                            step++;
                            publishProgress(step);
                        }
                    }
                }
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A null path makes onPostExecute report an error.
                outputFilePath = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after success or an IOException; after an IOException the bar shows 100 just
            // before onTaskError arrives.
            publishProgress(100);
            return outputFilePath;
        }

        public interface TaskListener {
            void onTaskError();

            void onTaskProgress(int progress);

            void onTaskSucceed(String outputFilePath);
        }
    }
}
