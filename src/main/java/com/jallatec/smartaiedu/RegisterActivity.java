/*
 * Registration screen that fills a level spinner from levels.php, then posts the form to
 * register.php. Level ids are kept in a list parallel to the spinner's names, so the selected
 * position picks the id to send. On success the returned user object is passed to Session.login
 * and the screen is replaced by OtpActivity with purpose "verify" in a fresh task. The register
 * button stays disabled while a request is pending and is re-enabled only on error.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private EditText inputName;
    private EditText inputEmail;
    private EditText inputPhone;
    private EditText inputPassword;
    private Spinner spinnerLevel;
    private Button buttonRegister;
    /**
     * Same order as the spinner entries, so spinner position i maps to levelIds.get(i); cleared
     * and refilled on every load so stale ids never pair with new names.
     */
    private final List<Integer> levelIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle(R.string.action_register);
        AuthAnimations.start(this, findViewById(R.id.authContent), findViewById(R.id.buttonRegister));

        inputName = findViewById(R.id.inputName);
        inputEmail = findViewById(R.id.inputEmail);
        inputPhone = findViewById(R.id.inputPhone);
        inputPassword = findViewById(R.id.inputPassword);
        spinnerLevel = findViewById(R.id.spinnerLevel);
        buttonRegister = findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(view -> register());
        findViewById(R.id.buttonLogin).setOnClickListener(view -> finish());
        new SocialLogin(this);

        loadLevels();
    }

    private void loadLevels() {
        Api.get(this, "levels.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray rows = data.optJSONArray("data");
                List<String> names = new ArrayList<>();
                levelIds.clear();
                // If the response has no "data" array the loop runs zero times and the spinner
                // gets an empty adapter.
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    levelIds.add(row.optInt("id"));
                    names.add(row.optString("name"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(RegisterActivity.this,
                        android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerLevel.setAdapter(adapter);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void register() {
        int index = spinnerLevel.getSelectedItemPosition();
        // An empty spinner reports position -1, which this check catches, as it does a position
        // beyond the loaded ids; the levels are then fetched again and the user is prompted to
        // choose before any request is sent.
        if (index < 0 || index >= levelIds.size()) {
            loadLevels();
            Toast.makeText(this, "আপনার শ্রেণি/লেভেল বাছাই করুন", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("name", inputName.getText().toString().trim());
            body.put("email", inputEmail.getText().toString().trim());
            body.put("phone", inputPhone.getText().toString().trim());
            // Unlike the other fields the password is not trimmed, so leading or trailing spaces
            // are sent as typed.
            body.put("password", inputPassword.getText().toString());
            body.put("level_id", levelIds.get(index));
        } catch (JSONException e) {
            // put only throws for values JSON cannot hold, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Stops repeat taps from sending duplicate registrations while the request is in flight.
        buttonRegister.setEnabled(false);
        Api.post(this, "register.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                Session.login(RegisterActivity.this, data.optJSONObject("data"));
                // CLEAR_TASK with NEW_TASK drops the register and login screens from the back
                // stack, so Back from the OTP screen cannot return here.
                startActivity(new Intent(RegisterActivity.this, OtpActivity.class)
                        .putExtra("purpose", "verify")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }

            @Override
            public void onError(String message) {
                buttonRegister.setEnabled(true);
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
