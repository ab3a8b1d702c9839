/*
 * Exercises RequestHttpURLConnection against a local ModDevice set up with user "admin" and
 * password "secret". request answers the device's digest challenge with the right password,
 * returns null with a wrong one, and carries a target and parameters. Digest can also be called on
 * its own with a challenge header taken from a raw 401 response.
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import moddevice.ModDevice;

@RunWith(RobolectricTestRunner.class)
public class RequestHttpURLConnectionTest {
    private ModDevice device;

    @Before
    public void setUp() throws Exception {
        device = TestDevice.start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Fills the credential fields directly on a new instance.
     */
    private static RequestHttpURLConnection connection(String password) {
        RequestHttpURLConnection connection = new RequestHttpURLConnection();
        connection._strID = "admin";
        connection._strPW = password;
        return connection;
    }

    private String request(String password, String target, ContentValues content) {
        // The host is passed as "address:port", both taken from Define as set by TestDevice.start.
        return connection(password).request(Define.ConnectIp + ":" + Define.ConnectPort, target, content);
    }

    @Test
    public void digestGetAnswersTheChallenge() {
        // The body is returned as sent, including its trailing "\n\r".
        assertEquals("MOD device\n\r", request("secret", "auth.cgi", null));
    }

    @Test
    public void wrongPasswordGivesNull() {
        // A rejected password gives null rather than an exception.
        assertNull(request("wrong", "auth.cgi", null));
    }

    @Test
    public void targetAndParametersAreSent() {
        ContentValues content = new ContentValues();
        content.put("mode", "config");
        // mode=config asks for the config, whose JSON includes a "channel_0" key.
        assertTrue(request("secret", "info.cgi", content).contains("\"channel_0\""));
    }

    @Test
    public void digestHeaderAnswersABase64Nonce() throws Exception {
        URL url = new URL("http://" + Define.ConnectIp + ":" + Define.ConnectPort + "/auth.cgi");
        HttpURLConnection challenge = (HttpURLConnection) url.openConnection();
        // An unauthenticated request gets 401 and a WWW-Authenticate header.
        assertEquals(401, challenge.getResponseCode());
        RequestHttpURLConnection connection = connection("secret");
        // Digest is called outside request(), so the target path is set on the object first.
        connection._strUri = "auth.cgi";
        // A second connection is opened because headers cannot be added to one that has already
        // been used.
        HttpURLConnection answer = (HttpURLConnection) url.openConnection();
        connection.Digest(answer, challenge.getHeaderField("WWW-Authenticate"));
        assertEquals(200, answer.getResponseCode());
    }
}
