/*
 * Talks to the server replacement as another client would: JSON over HTTP, plus reading the codes
 * it mails into an outbox file. email, registered and verified chain to make a fresh verified
 * user, which signIn then hands to Session.
 */
package com.jallatec.smartaiedu;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import host.Host;

import org.json.JSONObject;

/** Test support: the server replacement called directly, as another client would, and its outbox. */
final class Server {

    /**
     * Joined with nanoTime in email so each address is new and register never meets a duplicate.
     */
    private static int accounts;

    private Server() {
    }

    /**
     * Status 400 and above is read from the error stream, so failure replies still parse as JSON
     * for the caller to check; the token and body are sent only when not null.
     */
    static JSONObject call(String method, String action, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server() + "api/" + action).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    /** The last code the mail stand-in sent to email for purpose. */
    static String code(String email, String purpose) throws Exception {
        // Scanning from the last line makes the newest code for that address and purpose win.
        List<String> lines = Files.readAllLines(Host.OUTBOX.toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject mail = new JSONObject(lines.get(i));
            if (mail.optString("to").equals(email) && mail.optString("purpose").equals(purpose)) {
                return mail.optString("code");
            }
        }
        throw new AssertionError("no code mailed to " + email);
    }

    static String email(String name) {
        return name.toLowerCase().replace(' ', '.') + (++accounts) + "." + System.nanoTime() + "@example.com";
    }

    /** Registers a user at level 1 and returns register's data ({token, user}), email unverified. */
    static JSONObject registered(String name, String email) throws Exception {
        // Phone and password are fixed for every user; an unsuccessful reply fails the test with
        // the whole reply.
        JSONObject reply = call("POST", "register.php", null, new JSONObject().put("name", name)
                .put("email", email).put("phone", "01700000000").put("password", "secret1").put("level_id", 1));
        if (!reply.optBoolean("success")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("data");
    }

    /** A registered user with a verified email: {token, user}. */
    static JSONObject verified(String name) throws Exception {
        String email = email(name);
        JSONObject data = registered(name, email);
        JSONObject reply = call("POST", "otp_verify.php", data.getString("token"),
                new JSONObject().put("purpose", "verify").put("code", code(email, "verify")));
        // Swaps in the verified user from the reply and returns data itself.
        return data.put("user", reply.getJSONObject("data").getJSONObject("user"));
    }

    /** Signs the app in as that user, the way a login reply does. */
    static JSONObject signIn(JSONObject data) {
        Session.login(RuntimeEnvironment.getApplication(), data);
        return data;
    }

    static void updates(String json) throws IOException {
        Host.server();
        // json becomes the whole content of the updates file, written after Host.server() runs.
        Files.writeString(Host.UPDATES.toPath(), json);
    }
}
