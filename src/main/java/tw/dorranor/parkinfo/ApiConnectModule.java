/*
 * Runs HTTP requests on AsyncTask's thread pool and hands each reply to
 * ApiConnectInterFace.ApiConnectFinish on the main thread, tagged with the caller's int code. The
 * three public methods differ only in the body they pass to Request: a url-encoded form, a JSON
 * object's text, or none for a GET. Request reads the whole reply and copies its headers. It
 * parses the reply as a JSONObject or a JSONArray by its first character, and sets Response_Status
 * from the HTTP status or from the reply's own Status field. An IOException or JSONException ends
 * up as text in Response_Status instead of being thrown to the caller.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.Activity.MainModule;

/**
 * Sends one request per call on a background thread and answers on the main thread through
 * ApiConnectFinish with the request code the caller supplied.
 */
public class ApiConnectModule {

    /**
     * A 10-second value, in the milliseconds that setConnectTimeout and setReadTimeout take.
     */
    public static int Default_Timeout = 10000;

    public ApiConnectModule(Context context) {
    }

    public static String getDeviceUUID() {
        return MainModule.getDeviceUUID();
    }

    /**
     * Posts params as a form.
     */
    public void ConnectPost(int code, String url, String name, int timeout, int type, ApiConnectInterFace apiConnectInterFace, HashMap<String, String> params, boolean isShow) {
        StringBuilder body = new StringBuilder();
        try {
            // Each key and value is URL-encoded as UTF-8, so {a=1, b=x y} becomes a=1&b=x+y, and a
            // null value is sent as an empty one (a=). The pair order is whatever order the
            // HashMap iterates in.
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The & is added only once the body has text, so the first pair has no leading
                // separator.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch should not run; if
            // it did, the request would still go out with the pairs built so far.
            e.printStackTrace();
        }
        // Requests run on THREAD_POOL_EXECUTOR, so several can be in flight at once and their
        // callbacks may arrive in any order; the code tells them apart.
        new Request(code, timeout, "application/x-www-form-urlencoded", body.toString(), apiConnectInterFace)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void ConnectPostJsonObject(int code, String url, String name, int timeout, ApiConnectInterFace apiConnectInterFace, JSONObject jsonObject, boolean isShow) {
        // jsonObject must be non-null because its text becomes the body, and a non-null body is
        // what makes Request send a POST.
        new Request(code, timeout, "application/json; charset=utf-8", jsonObject.toString(), apiConnectInterFace)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void ConnectGetJsonObject(int code, String url, String name, int timeout, ApiConnectInterFace apiConnectInterFace, boolean isShow) {
        // A null body makes Request skip the POST setup, so HttpURLConnection sends its default
        // GET.
        new Request(code, timeout, null, null, apiConnectInterFace).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Holds one request's settings; the URL is not stored here and arrives instead as the first
     * execute argument.
     */
    private static class Request extends AsyncTask<String, Integer, ApiResponseData> {
        private final int code, timeout;
        private final String contentType, body;
        private final ApiConnectInterFace apiConnectInterFace;

        Request(int code, int timeout, String contentType, String body, ApiConnectInterFace apiConnectInterFace) {
            this.code = code;
            this.timeout = timeout;
            this.contentType = contentType;
            this.body = body;
            this.apiConnectInterFace = apiConnectInterFace;
        }

        @Override
        protected ApiResponseData doInBackground(String... params) {
            ApiResponseData apiResponseData = new ApiResponseData();
            try {
                // params[0] is the single URL passed to executeOnExecutor.
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Only requests that have a body write one, and Content-Type is set only here, so
                // a GET carries no Content-Type.
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream outputStream = connection.getOutputStream();
                    // The body is always encoded as UTF-8, whatever contentType says; closing the
                    // stream ends the upload before the status is read.
                    outputStream.write(body.getBytes("UTF-8"));
                    outputStream.close();
                }
                int status = connection.getResponseCode();
                // For a status of 400 or more, getInputStream throws, so those replies are read
                // from the error stream instead. That stream may be null when the server sent no
                // body, and the loop then reads nothing.
                InputStream inputStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; inputStream != null && (n = inputStream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Header values with several entries are joined with commas; the status line comes
                // under a null key and is skipped.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        apiResponseData.Headers.put(header.getKey(), String.join(",", header.getValue()));
                    }
                }
                connection.disconnect();
                // The raw text is kept even when it also parses as JSON.
                apiResponseData.Response_S = bytes.toString("UTF-8");
                String text = apiResponseData.Response_S.trim();
                // The text is trimmed first, so "  {...}" still parses as an object; text that
                // starts with neither brace leaves both parsed fields unset.
                if (text.startsWith("{")) {
                    apiResponseData.Response_O = new JSONObject(text);
                } else if (text.startsWith("[")) {
                    apiResponseData.Response_J = new JSONArray(text);
                }
                // A reply without its own Status (such as Google's directions) counts as success.
                apiResponseData.Response_Status = status >= 400 ? "HTTP " + status
                        : apiResponseData.Response_O.optString("Status", "Success");
            } catch (java.io.IOException | JSONException e) {
                // The caller sees the exception's toString() where "Success" or "HTTP n" would be.
                apiResponseData.Response_Status = e.toString();
            }
            return apiResponseData;
        }

        @Override
        protected void onPostExecute(ApiResponseData apiResponseData) {
            // With a null listener the request still runs but its reply is dropped; onPostExecute
            // itself runs on the main thread.
            if (apiConnectInterFace != null) {
                apiConnectInterFace.ApiConnectFinish(code, apiResponseData);
            }
        }
    }
}
