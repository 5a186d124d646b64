/*
 * Stand-in for the tokens Google and Facebook issue at sign-in: header.payload.signature, the
 * payload being base64url JSON {sub, name, email} of the account a setting names. The server
 * replacement in stubs/server reads the identity from it.
 */
package host;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

final class SignInToken {

    private SignInToken() {
    }

    /** The account a setting names, as "Name <email>", or null when it names none. */
    static String[] account(String setting) {
        String value = System.getProperty(setting, "");
        int open = value.indexOf('<');
        if (open < 0 || !value.endsWith(">")) return null;
        return new String[]{value.substring(0, open).trim(), value.substring(open + 1, value.length() - 1)};
    }

    static String issue(String provider, String name, String email) {
        try {
            JSONObject payload = new JSONObject().put("sub", provider + ":" + email)
                    .put("name", name).put("email", email);
            return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".stub";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
