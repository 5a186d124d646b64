/*
 * Lets the signed-in user set an email address, prefilled from Session. send posts the trimmed
 * value to email_set.php and saves the returned user into Session. It then opens the OTP screen
 * with purpose "verify" and closes this one. The send button stays disabled while the request is
 * in flight and is re-enabled only on error.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailActivity extends AppCompatActivity {

    private EditText inputEmail;
    private Button buttonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        inputEmail = findViewById(R.id.inputEmail);
        buttonSend = findViewById(R.id.buttonSend);

        inputEmail.setText(Session.email(this));
        findViewById(R.id.imageIcon).setBackground(Tile.icon(this, R.drawable.ic_mail, 0, 96));
        buttonSend.setOnClickListener(view -> send());
        findViewById(R.id.buttonLogout).setOnClickListener(view -> LoginActivity.logout(this));
        AuthAnimations.start(this, findViewById(R.id.authContent), buttonSend);
    }

    private void send() {
        JSONObject body = new JSONObject();
        try {
            // Only surrounding whitespace is removed; an empty value is still sent and the server
            // decides whether it is acceptable.
            body.put("email", inputEmail.getText().toString().trim());
        } catch (JSONException ex) {
            throw new IllegalStateException(ex); // static keys — cannot happen
        }
        // Disabling blocks repeat submits until a callback arrives.
        buttonSend.setEnabled(false);
        Api.post(this, "email_set.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // The user is saved only when the response has a data object, but the OTP screen
                // opens either way.
                if (data != null) Session.saveUser(EmailActivity.this, data.optJSONObject("user"));
                // Verify the new address with an OTP.
                startActivity(new Intent(EmailActivity.this, OtpActivity.class)
                        .putExtra("purpose", "verify"));
                // Finishing keeps this screen off the back stack behind the OTP screen.
                finish();
            }

            @Override
            public void onError(String message) {
                buttonSend.setEnabled(true);
                Toast.makeText(EmailActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
