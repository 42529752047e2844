/*
 * Sends one HTTP request on AsyncTask's background thread and reports the outcome to an
 * HTTPRequestLisenter on the main thread. For GET, the JSON params become a URL query string; for
 * other methods they are sent as a JSON body, signed first by the listener if signBody was called.
 * doInBackground only fills statusCode, statusMessage and response. onPostExecute then calls
 * requestFailed for codes of 400 and above, and requestCompleted otherwise. Only the first URL
 * passed to execute is used.
 */
package com.zennorex.smartblocker.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HTTPRequestAsyncTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "HTTPRequestAsyncTask";

    String method;
    JSONObject params;
    Map<String, String> headers = null;
    HTTPRequestLisenter requestListener = null;

    int statusCode;
    String statusMessage;
    String response;

    boolean needSign = false;

    public HTTPRequestAsyncTask(String method, JSONObject params, Map<String, String> headers, HTTPRequestLisenter requestListener) {
        // Upper-casing lets "get" take the GET branches below.
        this.method = method.toUpperCase();
        this.params = params;
        this.headers = headers;
        this.requestListener = requestListener;
        // -1 marks that no response code has been read yet; the FileNotFoundException handler
        // checks for it.
        statusCode = -1;
        statusMessage = null;
    }

    /**
     * Returns this for chaining. Signing calls requestListener.signConnection, so a listener must
     * be set.
     */
    public HTTPRequestAsyncTask signBody() {
        needSign = true;
        return this;
    }

    @Override
    protected Void doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        try {
            String urlString = urls[0];
            if (method.equals("GET")) {
                if (this.params != null) {
                    Iterator iterator = this.params.keys();
                    String query = "";
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object value = this.params.get(key);
                        // Keys and values are form-encoded and pairs are joined with &, so params
                        // {"q":"a b"} give "q=a+b".
                        String encoded = URLEncoder.encode(key) + "=" + URLEncoder.encode(value.toString());
                        if (query.length() == 0) {
                            query = encoded;
                        } else {
                            query = query + "&" + encoded;
                        }
                    }
                    // append the query string, joining it to any existing one
                    if (urlString.contains("?")) {
                        // A URL already ending in ? or & gets the query directly: "p?" becomes
                        // "p?q=1", while "p?x=2" becomes "p?x=2&q=1".
                        if (urlString.endsWith("&") || urlString.endsWith("?"))
                            urlString += query;
                        else
                            urlString += "&" + query;
                    } else {
                        urlString = urlString + "?" + query;
                    }
                }
            }
            URL url = new URL(urlString);
            // The connection is wrapped by Firebase Performance monitoring; all settings below go
            // to the wrapped connection.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod(method);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (!method.equals("GET")) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                if (this.params != null) {
                    String body = this.params.toString();
                    // Signing comes before getOutputStream because request headers can no longer
                    // be set once the connection opens. It receives the exact body text that is
                    // written next.
                    if (needSign) {
                        requestListener.signConnection(urlConnection, body);
                    }
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(body);
                    out.flush();
                }
            } else {
                // Timeouts, redirect following and cache settings apply only to GET requests.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setReadTimeout(10 * 1000);
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setDoOutput(false);
                urlConnection.setUseCaches(false);
            }

            // The status is read before the body, so the error handlers below can see it.
            statusCode = urlConnection.getResponseCode();
            statusMessage = urlConnection.getResponseMessage();
            Log.d(TAG, "code : " + statusCode + " message : " + statusMessage);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            response = HTTPRequestAsyncTask.convertInputStreamToString(in);

        } catch (FileNotFoundException e) {
            // getInputStream can throw FileNotFoundException for an error status after the code
            // was read. The -1 and null checks keep that real status and fill in 404 only when
            // none was read; the body then comes from the error stream.
            if (statusCode < 0)
                statusCode = HttpURLConnection.HTTP_NOT_FOUND;
            if (statusMessage == null)
                statusMessage = "Not Found";
            if (urlConnection != null) {
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                    response = HTTPRequestAsyncTask.convertInputStreamToString(in);
                } catch (Exception ex) {
                    e.printStackTrace();
                }
            }
            if (response == null)
                response = "";
        } catch (Exception e) {
            // 600 is above the standard HTTP range but at least 400, so onPostExecute reports
            // requestFailed. Any other exception, even one thrown after a code was read, replaces
            // that code.
            statusCode = 600;
            statusMessage = e.getMessage();
            response = "";
            // Log takes no null message, and some exceptions have none.
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        if (requestListener != null) {
            // Any code below 400 counts as success.
            if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                requestListener.requestFailed(statusCode, statusMessage, response);
            } else {
                requestListener.requestCompleted(response);
            }
        }
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        try {
            // Every line, the last included, gets a newline, so input "a" then "b" yields
            // "a\nb\n". A read error returns the text read so far.
            while ((line = bufferedReader.readLine()) != null)
                result.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    public interface HTTPRequestLisenter {
        void requestCompleted(String response);

        void requestFailed(int status, String message, String response);

        /**
         * Called only when signBody was set and the request has a body; it may add headers to conn
         * before the body is sent.
         */
        void signConnection(final URLConnection conn, final String body);
    }

}
