/*
 * Sends HTTP GET requests to a host and reads the body back as text, retrying once with digest
 * authentication when the server replies 401. request builds a query string from ContentValues,
 * opens the connection and keeps the last status or error code in nResponseCode for the caller to
 * read afterwards. parser, GetMD5 and Digest build a digest header by hand: parser splits a
 * challenge header into fields, GetMD5 hashes strings, and Digest combines both with the stored
 * credentials into an Authorization header on a connection that has not yet connected.
 */
package kr.co.pelvatix.mod;

import android.content.ContentValues;
import android.util.Log;

import com.albroco.barebonesdigest.DigestAuthentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class RequestHttpURLConnection {
    /**
     * Holds the outcome of the last request: an HTTP status, -2 for a malformed URL or -3 for an
     * I/O failure. It starts at -1 and is not reset at the start of each call.
     */
    public int nResponseCode = -1;
    /**
     * Request path without its leading slash; Digest adds "/" both when hashing and when writing
     * the uri field.
     */
    String _strUri;
    String _strIp;
    /**
     * Credentials read at call time by request and Digest, so they must be assigned before either
     * runs.
     */
    String _strID;
    String _strPW;
    String _strCMSID;
    int _nPort;

    RequestHttpURLConnection(){}

    public String request(String host, String target, ContentValues content) {
        Log.e("RequestHttpURLConnection", "request  ID : " + _strID);
        StringBuffer param = new StringBuffer();
        String temp = "";
        String line = "";
        HttpURLConnection conn = null;

        // When content is null or empty, param stays empty and the "?" step below is skipped, so
        // the URL carries no query.
        if (content == null) {
            param.append("");
        } else {
            boolean hasParam = false;

            for (Map.Entry<String, Object> parameter : content.valueSet()) {
                String key = parameter.getKey();
                String value = parameter.getValue().toString();

                if (hasParam)
                    param.append("&");

                param.append(key);
                param.append("=");
                param.append(value);

                // hasParam turns true after the first pair so that every later pair starts with
                // "&". For example {a=1, b=2} gives "a=1&b=2", in valueSet order. With a single
                // entry no separator is needed.
                if (!hasParam && content.size() >= 2)
                    hasParam = true;
            }
        }

        try {

            // The target path and the parameters follow the host: host/target?key=value&...
            String strUrl = String.format("http://%s/%s", host, target);
            if (param.length() > 0)
                strUrl += "?" + param;
            Log.e("RequestHttpURLConnection", "request  -2- host : " + strUrl);

            URL url = new URL(strUrl);

            conn = (HttpURLConnection) url.openConnection();

            Log.e("RequestHttpURLConnection", "request  -5- : ");
            conn.setConnectTimeout(3000);
            // getResponseCode sends the request and blocks. Only a connect timeout is set, so
            // reading the response has no timeout of its own.
            nResponseCode = conn.getResponseCode();
            conn.getResponseMessage();

            // Retry once with digest authentication when the server asks for it
            if( nResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                // The library reads the challenge from the 401 response. A new connection is
                // opened because the first one has already finished its exchange and cannot take a
                // new header.
                DigestAuthentication auth = DigestAuthentication.fromResponse(conn);
                auth.username(_strID).password(_strPW);

                if (auth.canRespond())
                {
                    conn = (HttpURLConnection) url.openConnection();
                    // The header is computed for the URL path only; getPath leaves out the query
                    // string.
                    conn.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", conn.getURL().getPath()));
                    nResponseCode = conn.getResponseCode();

                    // A second refusal, or a challenge the library cannot answer, ends the call
                    // with null and leaves the status in nResponseCode.
                    if(nResponseCode != HttpURLConnection.HTTP_OK)
                        return null;
                }
                else
                    return null;
            }
            Log.e("RequestHttpURLConnection", "request  -6- : ");

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            //  response line for while
            while ((line = in.readLine()) != null) {
                // Each line gets "\n\r" after it, so a body of lines "a" and "b" becomes
                // "a\n\rb\n\r", and an empty body returns "".
                temp += String.format("%s\n\r", line);
            }

            return temp;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            nResponseCode = -2;
        } catch (IOException e) {
            Log.e("RequestHttpURLConnection", "request IOException : " + e.toString());
            e.printStackTrace();
            nResponseCode = -3;
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return null;
    }

    /**
     * Turns a challenge such as Digest realm="cam", nonce="abc" into {realm=cam, nonce=abc}. It
     * removes the scheme word and all quotes, splits the rest on commas and cuts each piece at its
     * first "=". Spaces are stripped from keys but not from values, and a repeated key overwrites
     * the earlier one. Every piece must contain "=", otherwise substring(0, -1) throws.
     */
    public HashMap<String, String> parser(String strParam)
    {
        HashMap<String, String> map = new HashMap<>();
        strParam = strParam.replace("Digest ", "");
        strParam = strParam.replaceAll("\"", "");

        String[] str = strParam.split(",");

        for(int i=0; i<str.length; i++)
        {
            String field = str[i].substring(0, str[i].indexOf("="));
            String value = str[i].substring(str[i].indexOf("=") + 1);

            map.put(field.replace(" ", ""), value);
        }

        return map;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters, or null if MD5 is unavailable.
     */
    public String GetMD5(String strParam)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");

            md.update(strParam.getBytes());
            byte byteData[] = md.digest();
            // byte[] -> hex string
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++)
                sb.append(Integer.toString((byteData[i]&0xFF) + 0x100, 16).substring(1));

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Must run before urlConnection connects, because request properties cannot be set once a
     * connection is open. The challenge must include realm, nonce and qop; any that is missing is
     * formatted as the text "null".
     */
    public void Digest(HttpURLConnection urlConnection, String strHeaderParam)
    {
        HashMap<String, String> map = parser(strHeaderParam);

        // The nonce count is fixed at 1, and the client nonce is the MD5 of the current time in
        // milliseconds.
        map.put("nc","00000001");
        map.put("cnonce", GetMD5(String.valueOf(System.currentTimeMillis())));
        Log.e("RequestHttpURLConnection", "request  -7- : ");
        // HA1 = MD5(user:realm:password), HA2 = MD5("GET:/" + uri), and response =
        // MD5(HA1:nonce:nc:cnonce:qop:HA2). The method is always GET.
        String ha1 = GetMD5(String.format("%s:%s:%s", _strID, map.get("realm"), _strPW));
        Log.e("RequestHttpURLConnection", "request  -8- : ");
        String ha2 = GetMD5(String.format("GET:/%s", _strUri));
        Log.e("RequestHttpURLConnection", "request  -9- : ");
        String response = GetMD5(String.format("%s:%s:%s:%s:%s:%s", ha1, map.get("nonce"), map.get("nc"), map.get("cnonce"), map.get("qop"), ha2));

        Log.e("RequestHttpURLConnection", "request  -10- : ");
        // The header repeats every value that went into the hash so the server can recompute it.
        // The uri gets the same leading slash as in HA2.
        String strDigestAuth = String.format(
                "Digest username=\"%s\", realm=\"%s\", qop=\"%s\", algorithm=\"%s\", uri=\"/%s\", nonce=\"%s\", nc=%s, cnonce=\"%s\", response=\"%s\"",
                _strID,
                map.get("realm"),
                map.get("qop"),
                map.get("algorithm"),
                _strUri,
                map.get("nonce"),
                map.get("nc"),
                map.get("cnonce"),
                response);

        Log.e("RequestHttpURLConnection", "request  -11- : ");
        Log.e("RequestHttpURLConnection", "request  -3- : ");
        Log.e("RequestHttpURLConnection", "request  -3- : ");
        urlConnection.setRequestProperty ("Authorization", strDigestAuth);
    }
}
