/*
 * Checks the DeviceCode Cordova plugin against the local SignInService, which records each HTTPS
 * request and echoes the form fields it receives back as JSON. Each test starts a new service on
 * port 443 and a freshly launched app, then runs an action through MainActivityTest.execute. The
 * recorded requests come back through takeRequest in the order they were sent, and the test checks
 * their paths, headers and bodies. The server is shut down after every test so that the next one
 * can bind the same port.
 */
package com.microsoft.xcloud.devicecode;

import static altero.fire.tv.MainActivityTest.execute;
import static altero.fire.tv.MainActivityTest.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCodeTest {
    private static final String CLIENT_ID = "00000000-0000-0000-0000-000000000000";

    private SignInService service;
    private CordovaPlugin deviceCode;

    @Before
    public void setUp() throws Exception {
        service = new SignInService();
        deviceCode = plugin("DeviceCode");
    }

    @After
    public void tearDown() throws Exception {
        // Frees port 443; without this, the next test's server.start(443) fails to bind.
        service.server.shutdown();
    }

    /** The fields that the stand-in received in a form post, as it echoes them in its answer. */
    private static JSONObject sent(PluginResult result) throws JSONException {
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    @Test
    public void getDeviceCodeAuthenticatesThenAsksForTheCodeInTheSameSession() throws Exception {
        // The first argument goes out as the ms-cv header of both requests, and the second as the
        // client-request-id field.
        JSONObject form = sent(execute(deviceCode, "getDeviceCode", new JSONArray().put("cv.1").put("request-1")));

        // takeRequest hands requests back in arrival order and blocks until one arrives, so this
        // order proves the authenticate call comes before the device-code call.
        RecordedRequest authenticate = service.server.takeRequest();
        assertEquals("/authenticate", authenticate.getPath());
        assertEquals("cv.1", authenticate.getHeader("ms-cv"));
        JSONObject body = new JSONObject(authenticate.getBody().readUtf8());
        assertEquals(CLIENT_ID, body.getString("AppId"));
        assertEquals("code", body.getString("TokenType"));
        assertEquals("xboxlive.signin", body.getJSONArray("Offers").getString(0));

        RecordedRequest code = service.server.takeRequest();
        assertEquals("/consumers/oauth2/v2.0/devicecode", code.getPath());
        assertEquals("cv.1", code.getHeader("ms-cv"));
        assertEquals(CLIENT_ID, form.getString("client_id"));
        assertEquals("xboxlive.signin offline_access openid", form.getString("scope"));
        assertEquals("request-1", form.getString("client-request-id"));
        // The state field carries the session id that /authenticate returned; 36 characters is the
        // length of the hyphenated UUID that the service generates.
        assertTrue(form.getString("state").matches("X-SessionId=[0-9a-f-]{36}"));
        assertEquals("xbox", form.getString("cmode"));
    }

    @Test
    public void checkForTokenPollsTheTokenEndpointOnce() throws Exception {
        JSONObject form = sent(execute(deviceCode, "checkForToken", new JSONArray().put("code-1").put("cv.2").put("request-2")));

        RecordedRequest token = service.server.takeRequest();
        assertEquals("/consumers/oauth2/v2.0/token", token.getPath());
        assertEquals("cv.2", token.getHeader("ms-cv"));
        // A request count of one shows that a single call sends a single token request and never
        // retries by itself.
        assertEquals(1, service.server.getRequestCount());
        assertEquals("urn:ietf:params:oauth:grant-type:device_code", form.getString("grant_type"));
        assertEquals("code-1", form.getString("code"));
        assertEquals(CLIENT_ID, form.getString("client_id"));
        assertEquals("1", form.getString("client_info"));
        assertEquals("request-2", form.getString("client-request-id"));
    }

    @Test
    public void noSessionAndEmptyIdsLeaveTheirFieldsOut() throws Exception {
        // With no x-sessionid header from /authenticate, the plugin must drop the session-bound
        // state and cmode fields.
        service.sendsSessionId = false;
        // Empty strings count as absent, giving no ms-cv header and no client-request-id field.
        JSONObject form = sent(execute(deviceCode, "getDeviceCode", new JSONArray().put("").put("")));

        // The two requests are /authenticate and then the device-code call, and neither carries
        // ms-cv.
        assertNull(service.server.takeRequest().getHeader("ms-cv"));
        assertNull(service.server.takeRequest().getHeader("ms-cv"));
        assertFalse(form.has("client-request-id"));
        assertFalse(form.has("state"));
        assertFalse(form.has("cmode"));

        form = sent(execute(deviceCode, "checkForToken", new JSONArray().put("code-1").put("").put("")));
        assertNull(service.server.takeRequest().getHeader("ms-cv"));
        assertFalse(form.has("client-request-id"));
    }

    @Test
    public void missingArgumentsThrowBeforeAnyRequest() {
        // No callback is given because none is reached: the arguments are read before any request,
        // which the zero request count checks.
        assertThrows(JSONException.class, () -> deviceCode.execute("getDeviceCode", new JSONArray().put("cv"), null));
        assertThrows(JSONException.class, () -> deviceCode.execute("checkForToken", new JSONArray().put("code").put("cv"), null));
        assertEquals(0, service.server.getRequestCount());
    }

    @Test
    public void unreachableServiceGivesTheExceptionText() throws Exception {
        // With the server down, every connect to port 443 is refused, so both actions take their
        // error path.
        service.server.shutdown();
        PluginResult[] results = {
                execute(deviceCode, "getDeviceCode", new JSONArray().put("cv").put("id")),
                execute(deviceCode, "checkForToken", new JSONArray().put("code").put("cv").put("id")) };
        for (PluginResult result : results) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // The message doubles as the assertion text, so a failure shows what actually came
            // back.
            assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("java.net.ConnectException"));
        }
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // A false return for an unknown action is what Cordova reports to the page as an invalid
        // action.
        assertFalse(deviceCode.execute("signOut", new JSONArray(), null));
    }
}
