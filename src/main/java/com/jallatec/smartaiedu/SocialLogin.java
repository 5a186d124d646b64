/*
 * Drives the Google and Facebook sign-in buttons on an auth screen. Constructing it wires both
 * buttons, registers the Facebook callback, and calls loadConfig, whose reply sets each button's
 * visibility, stores the Google client id and fades the section in. A tap starts the provider's
 * own sign-in; the token it yields goes to sendToServer, which posts it to social_login.php. That
 * reply either opens SocialProfileActivity with a signup token or stores a session and opens the
 * main screen. The busy flag is shared by both providers, so only one flow runs at a time.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Glues the Google and Facebook sign-in buttons into an auth screen.
 *
 * <p>Neither button shows until social_config.php says that provider is
 * available.
 *
 * <p>Either flow ends the same way social_login.php does: a session for a known
 * account, or a verified identity handed to {@link SocialProfileActivity} to
 * finish the profile.
 */
final class SocialLogin {

    /**
     * Facebook counts as built in unless the facebook_app_id string resource is exactly "0"; the
     * server flag alone cannot enable it.
     */
    private static boolean facebookBuiltIn(AppCompatActivity activity) {
        return !"0".equals(activity.getString(R.string.facebook_app_id));
    }

    private final AppCompatActivity activity;
    private final CallbackManager facebookCallbacks = CallbackManager.Factory.create();

    private final View container;
    private final View buttonGoogle;
    private final View buttonFacebook;

    /**
     * Stays empty until the config reply supplies an id, and signInWithGoogle refuses to start
     * while it is empty.
     */
    private String googleClientId = "";
    /**
     * Set when either sign-in starts and cleared on cancel, error or the server reply, so further
     * taps on either button are ignored meanwhile; a successful provider step leaves it set until
     * sendToServer answers.
     */
    private boolean busy;

    SocialLogin(AppCompatActivity activity) {
        this.activity = activity;
        container = activity.findViewById(R.id.socialButtons);
        buttonGoogle = activity.findViewById(R.id.buttonGoogle);
        buttonFacebook = activity.findViewById(R.id.buttonFacebook);

        buttonGoogle.setOnClickListener(v -> signInWithGoogle());
        buttonFacebook.setOnClickListener(v -> signInWithFacebook());

        // Registered up front, before the first tap.
        LoginManager.getInstance().registerCallback(facebookCallbacks,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        String token = result.getAccessToken().getToken();
                        // The token goes to the server; this app keeps none.
                        LoginManager.getInstance().logOut();
                        sendToServer("facebook", token);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook dialog only re-enables the buttons, with no
                        // message.
                        busy = false;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        busy = false;
                        Toast.makeText(activity,
                                "Facebook দিয়ে লগইন করা যায়নি, আবার চেষ্টা করুন",
                                Toast.LENGTH_LONG).show();
                    }
                });

        loadConfig();
    }

    private void loadConfig() {
        Api.get(activity, "social_config.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject config = json.optJSONObject("data");
                // The reply arrives asynchronously, so if the screen is already closing, or there
                // is no config object, the views are left untouched.
                if (config == null || activity.isFinishing()) {
                    return;
                }

                googleClientId = config.optString("google_client_id");

                // Google is offered whenever the server sends a non-empty client id.
                boolean google = !googleClientId.isEmpty();
                // Offered only when built in and enabled on the server.
                boolean facebook = config.optBoolean("facebook") && facebookBuiltIn(activity);

                buttonGoogle.setVisibility(google ? View.VISIBLE : View.GONE);
                buttonFacebook.setVisibility(facebook ? View.VISIBLE : View.GONE);

                // When neither provider is available the section stays hidden.
                if (!google && !facebook) {
                    return;
                }

                // Starts transparent and shifted down by 40 dp in pixels (80 px at density 2.0),
                // then fades and slides into place over 450 ms.
                container.setAlpha(0f);
                container.setTranslationY(40f
                        * activity.getResources().getDisplayMetrics().density);
                container.setVisibility(View.VISIBLE);
                container.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(450)
                        .start();
            }

            @Override
            public void onError(String message) {
                // No social buttons for this session.
            }
        });
    }

    private void signInWithGoogle() {
        // The client id check stops a tap that comes before the config reply from building a
        // request with no id.
        if (busy || googleClientId.isEmpty()) {
            return;
        }
        busy = true;

        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(googleClientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

        // Callbacks run on the main executor, so they can update state and show toasts directly.
        CredentialManager.create(activity).getCredentialAsync(activity, request,
                new CancellationSignal(), ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a custom credential of the Google ID token type is accepted;
                        // anything else resets busy and shows an error.
                        if (!(credential instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) {
                            busy = false;
                            Toast.makeText(activity, "Google দিয়ে লগইন করা যায়নি",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // createFrom parses the credential's data bundle, and only the ID token
                        // string is sent to the server.
                        String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                        sendToServer("google", idToken);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        busy = false;
                        // No toast when the user backs out.
                        if (!(error instanceof GetCredentialCancellationException)) {
                            Toast.makeText(activity,
                                    "Google দিয়ে লগইন করা যায়নি, আবার চেষ্টা করুন",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void signInWithFacebook() {
        if (busy) {
            return;
        }
        busy = true;
        // Asks for public_profile and email; the outcome arrives through the callback registered
        // in the constructor.
        LoginManager.getInstance().logInWithReadPermissions(activity,
                facebookCallbacks, Arrays.asList("public_profile", "email"));
    }

    private void sendToServer(String provider, String token) {
        JSONObject body = new JSONObject();
        try {
            body.put("provider", provider);
            body.put("token", token);
        } catch (JSONException impossible) {
            // put only throws for a null key or a non-finite number, and neither can occur with
            // these two string keys.
            throw new IllegalStateException(impossible);
        }

        Api.post(activity, "social_login.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // busy is cleared before branching, so every outcome leaves the buttons usable; a
                // reply without a "data" object ends silently.
                busy = false;
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    return;
                }

                // No session is stored on this path; the signup token, name and email go to
                // SocialProfileActivity so it can finish the account.
                if (data.optBoolean("needs_profile")) {
                    activity.startActivity(new Intent(activity, SocialProfileActivity.class)
                            .putExtra("signup_token", data.optString("signup_token"))
                            .putExtra("name", data.optString("name"))
                            .putExtra("email", data.optString("email")));
                    return;
                }

                // The token and user are cached first, so the main screen already sees a logged-in
                // session.
                Session.login(activity, data);
                LoginActivity.openMain(activity);
            }

            @Override
            public void onError(String message) {
                // The server's message is shown as given, and the user can tap again.
                busy = false;
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
