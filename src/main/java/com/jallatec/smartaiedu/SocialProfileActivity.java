/*
 * Completes a social sign-up: it shows the name and email passed in the launching intent, fetches
 * the level list from levels.php into a spinner, and on Done posts the sign-up token, trimmed
 * phone and chosen level id to social_register.php. The spinner's names and levelIds are filled in
 * the same loop, so a spinner position indexes straight into levelIds. On success the returned
 * data goes to Session.login and LoginActivity.openMain; on failure the Done button is re-enabled
 * and the error is toasted.
 */
package com.jallatec.smartaiedu;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialProfileActivity extends AppCompatActivity {
    /**
     * Keys under which the launching intent supplies the sign-up token, display name and email.
     */
    static final String EXTRA_SIGNUP_TOKEN = "signup_token";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";

    /**
     * Ids parallel to the spinner's names: entry i is the id of the i-th spinner item. Rebuilt on
     * each successful levels fetch.
     */
    private final List<Integer> levelIds = new ArrayList<>();
    private EditText inputPhone;
    private Spinner spinnerLevel;
    private Button buttonDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_profile);
        inputPhone = findViewById(R.id.inputPhone);
        spinnerLevel = findViewById(R.id.spinnerLevel);
        buttonDone = findViewById(R.id.buttonDone);

        // The email line is added only when present; a null or empty email leaves the name
        // followed directly by the instruction text.
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        ((TextView) findViewById(R.id.textWho)).setText(
                getIntent().getStringExtra(EXTRA_NAME)
                        + (email == null || email.isEmpty() ? "" : "\n" + email)
                        + "\n\nঅ্যাকাউন্ট খুলতে আপনার মোবাইল নম্বর দিন এবং শ্রেণি/লেভেল বাছাই করুন।");
        // Person icon drawn white on a 96 dp tile using Tile's fifth color pair (index 4).
        findViewById(R.id.imageIcon).setBackground(Tile.icon(this, R.drawable.ic_person, 4, 96));

        buttonDone.setOnClickListener(view -> finishSignUp());
        findViewById(R.id.buttonCancel).setOnClickListener(view -> finish());
        AuthAnimations.start(this, findViewById(R.id.authContent), buttonDone);
        // Levels arrive asynchronously; until the callback fills the spinner, Done finds no valid
        // position and triggers another load instead of submitting.
        loadLevels();
    }

    private void loadLevels() {
        Api.get(this, "levels.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                List<String> names = new ArrayList<>();
                // Cleared before refilling so repeated loads (such as those started from
                // finishSignUp) don't append extra ids and break the index match with names.
                levelIds.clear();
                // A missing data array leaves both the spinner and levelIds empty.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    levelIds.add(item.optInt("id"));
                    names.add(item.optString("name"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        SocialProfileActivity.this, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerLevel.setAdapter(adapter);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SocialProfileActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void finishSignUp() {
        int position = spinnerLevel.getSelectedItemPosition();
        // Position is -1 when the spinner is empty (levels not loaded yet or the load failed); the
        // upper bound also rejects a spinner out of step with levelIds. Either way the list is
        // fetched again and the user is asked to choose.
        if (position < 0 || position >= levelIds.size()) {
            loadLevels();
            Toast.makeText(this, "আপনার শ্রেণি/লেভেল বাছাই করুন", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("signup_token", getIntent().getStringExtra(EXTRA_SIGNUP_TOKEN));
            body.put("phone", inputPhone.getText().toString().trim());
            // Sends the id matched to the spinner position, e.g. position 2 sends levelIds.get(2),
            // not the position itself.
            body.put("level_id", levelIds.get(position));
        } catch (JSONException error) {
            // put only throws for a null key or a non-finite number, which these keys and values
            // can't produce, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(error);
        }
        // Blocks a second submission while the request runs; only the error callback turns the
        // button back on.
        buttonDone.setEnabled(false);
        Api.post(this, "social_register.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Session.login(SocialProfileActivity.this, json.optJSONObject("data"));
                LoginActivity.openMain(SocialProfileActivity.this);
            }

            @Override
            public void onError(String error) {
                buttonDone.setEnabled(true);
                Toast.makeText(SocialProfileActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
