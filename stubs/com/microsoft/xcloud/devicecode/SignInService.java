/*
 * Stand-in for the sign-in service that DeviceCode calls: no sign-in service can be reached here.
 * MockWebServer serves the authenticate, device-code and token calls over HTTPS on port 443 of
 * this machine (stubs/hosts points both host names at 127.0.0.1), with a certificate for both names
 * that the JVM's trust store is pointed at. Port 443 needs root.
 */
package com.microsoft.xcloud.devicecode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class SignInService extends Dispatcher {
    private static final String TRUST_STORE_PASSWORD = "stand-in";

    /** Holds what was sent, in order, through takeRequest. */
    public final MockWebServer server = new MockWebServer();
    /** Whether /authenticate answers with an x-sessionid header. */
    public volatile boolean sendsSessionId = true;

    public SignInService() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("sisu.xboxlive.com")
                .addSubjectAlternativeName("login.microsoftonline.com")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("sign-in", certificate.certificate());
        File file = File.createTempFile("sign-in", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(443);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().equals("/authenticate")) {
            MockResponse response = new MockResponse();
            return sendsSessionId ? response.setHeader("x-sessionid", UUID.randomUUID().toString()) : response;
        }
        // The device-code and token calls are form posts: answer with the fields received, as JSON.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : request.getBody().clone().readUtf8().split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        // Answers a form post by echoing its decoded fields as JSON, whereas an OAuth device-code
        // or token endpoint answers with codes or tokens.
        return new MockResponse().setBody(new JSONObject(fields).toString());
    }
}
