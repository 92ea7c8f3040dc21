/*
 * Sends authenticated JSON requests and image uploads over URLConnection. Each call builds a URL
 * and gets a request object from RequestProvider. It then runs setConnectionParams, connect, the
 * body or file write, readData and disconnect in that order. The reply is parsed as a JSONObject.
 */
package com.quatadex.android.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatadex.android.MyApplication;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.session.Attachment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network {
    private static final String TAG = Network.class.getSimpleName();
    public static final String ENCODING = "UTF-8";

    private RequestProvider requestProvider;

    /**
     * A single leading slash on urlPart is dropped before "/" is added, so "/api/x" and "api/x"
     * both give serverURL + "/api/x"; an empty part gives the server URL alone.
     */
    private static String getURL(String urlPart) {
        String rs = MyApplication.mConfiguration.serverURL;
        if (TextUtils.isEmpty(urlPart)) return rs;

        if (urlPart.startsWith("/")) {
            urlPart = urlPart.substring(1);
        }
        rs += "/" + urlPart;
        return rs;
    }

    private static String getUploadURL(String urlPart) {
        String rs = "http://fs.upload.example";
        if (TextUtils.isEmpty(urlPart)) return rs;

        if (urlPart.startsWith("/")) {
            urlPart = urlPart.substring(1);
        }
        rs += "/" + urlPart;
        return rs;
    }

    public static Uri getUri(String url) {
        if (url == null) return null;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return Uri.parse(url);
    }

    public Network() {
        requestProvider = new RequestProvider();
    }

    /**
     * Sends the body and parses the JSON reply. Every failure, checked ones included, is rethrown
     * unchanged via sneakyThrow, so callers receive the IOException itself.
     */
    public JSONObject sendRequest(String urlPart, String body, String username, String password) throws IOException {
        String url = getURL(urlPart);
        URL u;
        URLConnection conn;

        try {
            u = new URL(url);
            conn = u.openConnection();

            BasicAuthRequest req = (BasicAuthRequest) requestProvider.getApiRequest(conn, username, password);
            // isValid is checked before anything is sent; a false result fails the call with an
            // IOException.
            if (!req.isValid()) throw new IOException("Protocol failed. HTTP(S) only supported");

            req.setConnectionParams();
            // connect opens the output stream that write and newline use, so it has to come before
            // the body is sent.
            req.connect();
            req.writeBody(body);

            String data = req.readData();
            req.disconnect();
            // A null reply and a reply that is not a JSON object both become IOExceptions; the
            // second carries the raw reply text.
            if (data == null) {
                throw new IOException("Empty response");
            }

            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                throw new IOException("Could not parse response: " + data);
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unused")
    public boolean uploadFiles(JSONArray fileIds, List<Attachment> files) {
        // Both arguments must be non-empty, otherwise false is returned without uploading.
        if (fileIds == null  || fileIds.length() == 0) {
            LibLog.d(TAG, "URL must not be null or empty");
            return false;
        }

        if (files == null || files.size() == 0) {
            LibLog.d(TAG, "No files specified for upload");
            return false;
        }

            // Files are uploaded one by one, and the first failure returns false with earlier
            // files already uploaded; the upload replies are not inspected.
            for (Attachment att : files) {
                Log.e(TAG, "上传图片");
                File f = att.getScreenshot();
                try {
                    doUploadFile(f);
                } catch (final Exception e) {
                    LibLog.d(TAG, "Exception occurred while uploading files", e);
                    return false;
                }
            }
        return true;
    }

    public JSONObject doUploadFile(File f) {
        // doUploadFile declares no checked exceptions, yet an IOException from it still reaches
        // the caller through sneakyThrow, which is why uploadFiles catches Exception.
        String url = getUploadURL("/fs.action");
        URL u;
        URLConnection conn;

        try {
            u = new URL(url);
            conn = u.openConnection();

            // The cast relies on getImageRequest returning a FileUploadRequest.
            FileUploadRequest req = (FileUploadRequest) requestProvider.getImageRequest(conn, f);
            if (!req.isValid()) throw new IOException("Protocol failed. HTTP(S) only supported");

            req.setConnectionParams();
            req.connect();
            req.uploadFile();

            String data = req.readData();
            req.disconnect();
            if (data == null) {
                throw new IOException("Empty response");
            }

            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                throw new IOException("Could not parse response: " + data);
            }


        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts throwing a
        // checked exception without declaring it. The method always throws; its return type only
        // lets callers write throw sneakyThrow(e).
        throw (T)ex;
    }

    /**
     * Creates the request objects; callers cast the results to BasicAuthRequest and
     * FileUploadRequest, so a replacement provider must return those types.
     */
    public static class RequestProvider {
        public AbstractRequest getApiRequest(URLConnection conn, String username, String password) {
            return new BasicAuthRequest(conn, username, password);
        }
        public AbstractRequest getUploadRequest(URLConnection conn) {
            return new FileUploadRequest(conn, null);
        }
        public AbstractRequest getImageRequest(URLConnection conn, File file) {
            return new FileUploadRequest(conn, file);
        }
    }
}
