package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private String request(String password) {
        RequestHttpURLConnection connection = new RequestHttpURLConnection();
        connection._strID = "admin";
        connection._strPW = password;
        return connection.request(Define.ConnectIp + ":" + Define.ConnectPort + "/auth.cgi", "", null);
    }

    @Test
    public void digestGetAnswersTheChallenge() {
        assertEquals("MOD device\n\r", request("secret"));
    }

    @Test
    public void wrongPasswordGivesNull() {
        assertNull(request("wrong"));
    }
}
