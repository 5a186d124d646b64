/*
 * Runs the email and password login screen. A button tap checks that both fields are filled, sends
 * them as a JSON body to login.php through Api, and disables the button while the request runs. On
 * success it stores the returned data object in Session and opens MainActivity on a fresh task. On
 * error it re-enables the button and shows the server message. The static logout and openMain
 * helpers let other screens end or enter a session with the same back-stack clearing.
 */
package com.jallatec.smartaiedu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText inputEmail;
    private EditText inputPassword;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.action_login);

        AuthAnimations.start(this, findViewById(R.id.authContent), findViewById(R.id.buttonLogin));

        inputEmail = findViewById(R.id.inputEmail);
        inputPassword = findViewById(R.id.inputPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        buttonLogin.setOnClickListener(v -> login());
        findViewById(R.id.buttonRegister).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        new SocialLogin(this);
    }

    private void login() {
        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String email = inputEmail.getText().toString().trim();
        String password = inputPassword.getText().toString();
        // When either field is empty, only a short toast is shown and no request is made.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this,
                    "\u0987\u09ae\u09c7\u0987\u09b2 \u0993 \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09b2\u09bf\u0996\u09c1\u09a8",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            // put with a literal key and a String value does not fail in practice, so the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Blocks repeat submits while the request is pending. Only onError enables it again,
        // because success leaves this screen.
        buttonLogin.setEnabled(false);
        Api.post(this, "login.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // optJSONObject yields null when the response has no "data" object, and that null
                // is passed on to Session.login.
                Session.login(LoginActivity.this, json.optJSONObject("data"));
                openMain(LoginActivity.this);
            }

            @Override
            public void onError(String message) {
                buttonLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Clears everything and returns to the login screen. */
    static void logout(Context context) {
        // The result is ignored, and the request is issued while the session data is still
        // present. Session.clear runs right after without waiting, so local logout happens even if
        // the server call fails.
        Api.post(context, "logout.php", new JSONObject(), new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(String message) {
            }
        });
        Session.clear(context);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops every screen
        // behind it so Back cannot return to signed-in content.
        context.startActivity(new Intent(context, LoginActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Clears the task as well, so Back from the home screen does not reopen login or registration.
     */
    static void openMain(AppCompatActivity from) {
        from.startActivity(new Intent(from, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
