/*
 * A Cordova plugin that runs an OAuth device-code sign-in over HTTP on the Cordova thread pool.
 * For getDeviceCode, it first posts a JSON authenticate request and reads a session id header from
 * the reply. It then folds that id into the device-code form, posts the form, and hands the raw
 * response body to JavaScript. For checkForToken, it posts the device code with the device_code
 * grant type and returns the raw body. Both actions send an optional correlation vector as the
 * ms-cv header and an optional client request id as a form field. Each request reports exactly one
 * success or error.
 */
package com.microsoft.xcloud.devicecode;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCode extends CordovaPlugin {
    public static final String TAG = "DeviceCode";

    /**
     * Sent as AppId in the session body and as client_id in both OAuth forms.
     */
    private static final String XboxWebAuthV2ClientId = "00000000-0000-0000-0000-000000000000";
    private static final String SisuSessionIdHeader = "x-sessionid";
    private static final String[] SisuUserPrompts = { "XboxOptionalDataCollection", "XboxPersonalizedPurchaseUpsell" };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if ("getDeviceCode".equals(action)) {
            // Argument order for this action is correlation vector first, then client request id.
            // A missing index makes getString throw JSONException out of execute before any work
            // is queued.
            String clientRequestId = data.getString(1);
            String correlationVector = data.getString(0);

            // The network calls run off the UI thread. execute returns true at once, and the
            // result arrives later through callbackContext.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // Left unbuilt so the session step can add the state and cmode fields
                        // before the form is sent.
                        FormBody.Builder deviceCodeFormBuilder = new FormBody.Builder()
                                .add("client_id", XboxWebAuthV2ClientId)
                                .add("scope", "xboxlive.signin offline_access openid");

                        // An empty or null id adds no field at all.
                        if (clientRequestId != null && clientRequestId.length() > 0) {
                            deviceCodeFormBuilder.add("client-request-id", clientRequestId);
                        }

                        final String[] offers = new String[] { "xboxlive.signin", "offline_access" };
                        final String sisuPostBodyJson =
                                new JSONObject()
                                        .put("AppId", XboxWebAuthV2ClientId)
                                        .put("TokenType", "code")
                                        .put("Sandbox", "RETAIL")
                                        .put("Offers", new JSONArray(offers))
                                        .put("UserPrompts", new JSONArray(SisuUserPrompts))
                                        .toString();

                        Request.Builder postSisuAuthenticateBuilder = new Request.Builder()
                                .url("https://sisu.xboxlive.com/authenticate")
                                .post(RequestBody.create(
                                        MediaType.get("application/json"),
                                        sisuPostBodyJson));

                        if (correlationVector != null && correlationVector.length() > 0) {
                            postSisuAuthenticateBuilder.header("ms-cv", correlationVector);
                        }

                        // Only the header is used; try-with-resources closes the response. A
                        // non-2xx status does not throw in OkHttp, so it just yields no header and
                        // the flow continues. An I/O failure reports an error and stops before the
                        // device-code request.
                        try (Response response = client.newCall(postSisuAuthenticateBuilder.build()).execute()) {
                            // transfer any session header to the auth request to continue same session.
                            String sessionId = response.header(SisuSessionIdHeader);
                            if (sessionId != null && sessionId.length() > 0) {
                                // Carries the session id into the sign-in, so it continues the
                                // same session. cmode is added only together with it.
                                deviceCodeFormBuilder.add("state", "X-SessionId=" + sessionId);
                                deviceCodeFormBuilder.add("cmode", "xbox");
                            }
                        } catch (Exception ex) {
                            callbackContext.error(ex.toString());
                            return;
                        }

                        // build() is called only here, after the optional session fields have been
                        // added.
                        Request.Builder deviceCodeBuilder = new Request.Builder()
                                .url("https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode")
                                .post(deviceCodeFormBuilder.build());

                        if (correlationVector != null && correlationVector.length() > 0) {
                            deviceCodeBuilder.header("ms-cv", correlationVector);
                        }

                        try (Response response = client.newCall(deviceCodeBuilder.build()).execute()) {
                            // The body is returned whatever the HTTP status, so the JavaScript
                            // side must read the JSON to tell success from an error reply.
                            String deviceCodeJson = response.body().string();
                            callbackContext.success(deviceCodeJson);
                        } catch (Exception ex) {
                            callbackContext.error(ex.toString());
                        }
                    } catch (Exception ex) {
                        // Catches failures outside the two requests, such as JSONException from
                        // building the session body.
                        callbackContext.error(ex.toString());
                    }
                }
            });
            return true;
        } else if ("checkForToken".equals(action)) {
            final String deviceCode = data.getString(0);
            // The argument order differs from getDeviceCode: device code at 0, correlation vector
            // at 1, client request id at 2.
            String clientRequestId = data.getString(2);
            String correlationVector = data.getString(1);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FormBody.Builder tokenFormBuilder = new FormBody.Builder()
                            .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                            .add("code", deviceCode)
                            .add("client_id", XboxWebAuthV2ClientId)
                            .add("client_info", "1");

                    if (clientRequestId != null && clientRequestId.length() > 0) {
                        tokenFormBuilder.add("client-request-id", clientRequestId);
                    }

                    Request.Builder tokenRequestBuilder = new Request.Builder()
                            .url("https://login.microsoftonline.com/consumers/oauth2/v2.0/token")
                            .post(tokenFormBuilder.build());
                    if (correlationVector != null && correlationVector.length() > 0) {
                        tokenRequestBuilder.header("ms-cv", correlationVector);
                    }

                    OkHttpClient client = new OkHttpClient();
                    // No outer catch here; only failures of the call or of reading the body are
                    // reported as errors.
                    try (Response response = client.newCall(tokenRequestBuilder.build()).execute()) {
                        String tokenJson = response.body().string();
                        // As in getDeviceCode, any HTTP status delivers its raw body through
                        // success.
                        callbackContext.success(tokenJson);
                    } catch (Exception ex) {
                        callbackContext.error(ex.toString());
                    }
                }
            });
            return true;
        } else {
            // Returning false tells Cordova that the action is not handled by this plugin.
            return false;
        }
    }
}
