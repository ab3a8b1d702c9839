/*
 * Runs one HTTP exchange on an AsyncTask background thread and reports the outcome to a callback
 * on the UI thread. The mode string given at construction is matched against Define._eModeHttp
 * names and picks what doInBackground does: GET reads a text body, SEND posts the JSON string set
 * through SetSendString, and GET_IMAGE decodes a bitmap. Each worker stores the URI and a status
 * in fields, and onPostExecute then passes them to the callback method for the same mode.
 */
package kr.co.pelvatix.mod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestJson extends AsyncTask<String, String, String> {

    private Callback.MyEventString callback;
    private String m_strMode = "";
    private String m_strSendStringJson = "";
    private Bitmap mBitmap;
    private String m_strUri = "";
    /**
     * Written by the background worker and read in onPostExecute. A value of 0 means the exchange
     * failed before any status was known.
     */
    int responseCode;

    RequestJson(Callback.MyEventString callback, String strMode) {
        this.callback = callback;
        m_strMode = strMode;
    }

    /**
     * Must be called before execute in SEND mode, since the string becomes the POST body.
     */
    public void SetSendString(String strSendStringJson) {
        m_strSendStringJson = strSendStringJson;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            if (m_strMode.equals(Define._eModeHttp.GET.toString())) {
                return getData(urls[0]);
            }
            if (m_strMode.equals(Define._eModeHttp.SEND.toString())) {
                return sendData(urls[0]);
            }
            if (m_strMode.equals(Define._eModeHttp.GET_IMAGE.toString())) {
                return getImage(urls[0]);
            }

            // A mode that matches none of the three returns "", and onPostExecute then calls no
            // callback.
            return "";
        } catch (Exception e) {
            // Reached only by exceptions the workers do not catch themselves, such as calling
            // execute with no URL argument.
            return "Json download failed";
        }
    }


    @Override
    protected void onPostExecute(String result) {
        if (m_strMode.equals(Define._eModeHttp.GET.toString())) {
            callback.GetString(responseCode, result);
        } else if (m_strMode.equals(Define._eModeHttp.SEND.toString())) {
            // In SEND mode, result is the status code as text, not the response body.
            callback.RequestPost(responseCode, result);
        }

        if (m_strMode.equals(Define._eModeHttp.GET_IMAGE.toString())) {
            int chno = -1;

            // The channel comes from the URI: "...?ch=0" gives 0, "...?ch=1" gives 1, and any
            // other URI gives -1.
            if (m_strUri.contains(String.format("ch=%d", 0)))
                chno = 0;
            else if (m_strUri.contains(String.format("ch=%d", 1)))
                chno = 1;

            callback.GetChannelImage(responseCode, chno, mBitmap);
        }
    }

    /**
     * Returns the body with line breaks removed, or null for a non-200 status or after an
     * exception, so a body cut short is never handed on as a whole one.
     */
    private String getData(String uri) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        m_strUri = uri;

        try {
            Log.e("Requst", "url : " + uri);

            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Set to 0 before connecting, so a failure before the status arrives reports 0 instead
            // of an earlier value.
            responseCode = 0;
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            Log.e("Requst", "getData - 1 - " );
            responseCode = conn.getResponseCode();
            Log.e("Requst", "getData - 2 - :" + responseCode );

            if(responseCode != HttpURLConnection.HTTP_OK)
                return null;

            BufferedInputStream input_s = new BufferedInputStream(conn.getInputStream());
            reader = new BufferedReader(new InputStreamReader(input_s, "UTF-8"));
            String data;
            while ((data = reader.readLine()) != null) {
                // readLine drops line terminators, so the lines are joined with no separator.
                sb.append(data);
            }
            input_s.close();
        } catch (Exception e) {
            Log.e("Requst", "Exception :" + e.getMessage());
            return null;
        }

        return sb.toString();
    }

    public Bitmap GetBitmap()
    {
       return mBitmap;
    }

    private String getImage(String uri) {
        m_strUri = uri;

        try {
            URL url = new URL(uri);
            this.mBitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
            // Any run without an exception counts as 200, including one where decodeStream returns
            // null because the data was not an image.
            responseCode = HttpURLConnection.HTTP_OK;

            return String.valueOf(responseCode);
        } catch (Exception e) {
            Log.e("Requst", "Exception :" + e.getMessage());
            responseCode = 0;

            return String.valueOf(responseCode);
        }
    }

    private String sendData(String uri) {
        String returnValue = "";
        BufferedReader br = null;
        m_strUri = uri;

        try {
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            responseCode = 0;
            // Content-Length counts bytes in EUC-KR, the same encoding written below, not
            // characters; a two-character Korean string is four bytes.
            String contentLength = String.format("%d", m_strSendStringJson.getBytes("euc-kr").length);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("Content-Length", contentLength);

            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStream os = conn.getOutputStream();
            os.write(m_strSendStringJson.getBytes("euc-kr"));
            os.flush();
            // Read before the body, whose stream throws for an error status, so the caller gets
            // that status; it stays 0 when the exchange itself fails.
            responseCode = conn.getResponseCode();
            // The response body is read, but only the status is returned.
            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String output = "";
            while ((output = br.readLine()) != null) {
                returnValue = returnValue + output;
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e("Requst", "Exception :" + e.getMessage());
        }

        return String.valueOf(responseCode);
    }
}
