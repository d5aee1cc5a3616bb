/*
 * Runs a list of download jobs one after another on an AsyncTask background thread and reports a
 * single status. Each job is fetched from the advert host with its link appended, written to its
 * target file, and then checked against its md5. The first job that fails stops the run.
 * onPostExecute turns OK into onContentLoaded and any other status into onContentLoadingFailed,
 * both with the campaign id.
 */
package ru.pelraro.mrgservice.advertising;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Downloads advertising files from the advert host and checks each against its expected md5; results
 * go back to a delegate on the main thread.
 */
public class FileLoader {

    /**
     * Fallback host, used only when MRGService.instance()._advertHost is null.
     */
    static final String SERVER_HOST = "https://ads.example/";


    /**
     * downloadFile yields OK, INVALID_REQUEST, STORAGE_ERROR or NO_CONNECTION, and doInBackground
     * adds BROKEN_FILE when a hash does not match.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE
    }

    /**
     * One file to fetch: link is appended to the advert host, data is the target file, hash the md5 it
     * must match.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        private final List<Job> _data;
        private final String _campaignId;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // Starting at OK means an empty job list finishes as success, and the delegate gets
            // onContentLoaded.
            LoadingStatus status = LoadingStatus.OK;

            for (Job entry : _data) {
                // Jobs run in list order. When one fails, the later ones are never fetched, but
                // files already written stay on disk.
                status = downloadFile(entry.link, entry.data);

                if (status != LoadingStatus.OK) {
                    return status;
                }

                // Проверим md5 сумму для файла
                String fileHash = MRGS.md5File(entry.data.getAbsolutePath());
                // Exact, case-sensitive string comparison, so Job.hash must be formatted the same
                // way as the result of MRGS.md5File.
                if (!fileHash.equals(entry.hash)) {
                    // FATAL ERROR
                    return LoadingStatus.BROKEN_FILE;
                }
            }

            // Reached only when every job downloaded and matched its hash, so this is OK.
            return status;
        }

        @NonNull
        private LoadingStatus downloadFile(String link, File path) {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection connection = null;
            try {
                MRGSLog.vp("MRGSAdvertising saving content from url: " + link + " at path " + path.getAbsolutePath());

                // The result of mkdirs is ignored. If the directories cannot be made, the
                // FileOutputStream below throws FileNotFoundException, which becomes
                // STORAGE_ERROR.
                path.getParentFile().mkdirs(); // Создаем директории, если надо
                // The target is opened, and so truncated, before the request is made. A non-200
                // response or a failed transfer therefore leaves an empty or partial file at path.
                out = new BufferedOutputStream(new FileOutputStream(path));

                // No separator is added: a host ending in "/" plus the link "img/a.png" gives host
                // + "img/a.png".
                URL url = new URL((MRGService.instance()._advertHost != null ? MRGService.instance()._advertHost : SERVER_HOST) + link);
                connection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request. Any code other than exactly 200, such as 204
                // or 206, gives INVALID_REQUEST.
                if (connection.getResponseCode() == 200) {
                    in = connection.getInputStream();
                    MRGSStreamUtils.copy(in, out);

                    out.flush();
                    out.close();
                    in.close();
                    MRGSLog.vp("MRGSAdvertising saved content from url: " + url + " at path " + path.getAbsolutePath());
                } else {
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException ex2) {
                ex2.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException ex) {
                // Every other I/O failure maps to NO_CONNECTION, including a disk write error
                // during the copy.
                ex.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            } finally {
                // Closes what a failed request or copy left open; closing twice does no harm.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                if (connection != null) connection.disconnect();
            }
            return LoadingStatus.OK;
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            // Runs on the main thread. With a null delegate the result is dropped.
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }
}
