/*
 * Collects a six-digit code through a hidden EditText mirrored into six box views. It submits the
 * code to otp_verify.php with a purpose of verify or delete taken from the intent. Each text
 * change repaints the boxes and submits automatically once six digits are present, and the busy
 * flag blocks overlapping submissions. A resend button posts to otp_send.php and is kept disabled
 * by a sixty-second countdown restarted after each send attempt. On acceptance, verify saves the
 * user and opens the main screen, while delete asks for confirmation and posts the returned
 * delete_token to account_delete.php.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enter the six-digit code mailed to the user, shown as a row of digit boxes.
 * Handles both the email-verification gate and account deletion via the
 * two-step {@code delete_token} flow.
 */
public class OtpActivity extends AppCompatActivity {

    public static final String EXTRA_PURPOSE = "purpose";
    /**
     * When true, a code is requested on the first creation of the screen; otherwise only the
     * countdown starts.
     */
    public static final String EXTRA_SEND = "send";

    public static final String PURPOSE_VERIFY = "verify";
    public static final String PURPOSE_DELETE = "delete";

    private static final int LENGTH = 6;
    private static final int RESEND_SECONDS = 60;

    private String purpose;

    private EditText inputCode;
    private ViewGroup boxRow;
    /**
     * Filled from the first LENGTH children of the otpBoxes row, which must therefore be six
     * TextViews.
     */
    private final TextView[] boxes = new TextView[LENGTH];
    private TextView textStatus;
    private Button buttonVerify;
    private Button buttonResend;

    private CountDownTimer resendTimer;
    /**
     * Set when a submission starts and cleared only on an error. After success it stays true, so
     * no second submit fires while the screen moves on.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // Any value other than PURPOSE_DELETE, including a missing extra, falls back to verify.
        purpose = PURPOSE_DELETE.equals(getIntent().getStringExtra(EXTRA_PURPOSE))
                ? PURPOSE_DELETE : PURPOSE_VERIFY;
        boolean deleting = PURPOSE_DELETE.equals(purpose);

        inputCode = findViewById(R.id.inputCode);
        boxRow = findViewById(R.id.otpBoxes);
        textStatus = findViewById(R.id.textStatus);
        buttonVerify = findViewById(R.id.buttonVerify);
        buttonResend = findViewById(R.id.buttonResend);

        for (int i = 0; i < LENGTH; i++) {
            boxes[i] = (TextView) boxRow.getChildAt(i);
        }

        findViewById(R.id.imageIcon).setBackground(
                Tile.icon(this, deleting ? R.drawable.ic_delete : R.drawable.ic_mail,
                        deleting ? 1 : 0, 96));
        ((TextView) findViewById(R.id.textTitle)).setText(
                deleting ? R.string.otp_title_delete : R.string.otp_title_verify);
        ((TextView) findViewById(R.id.textSubtitle)).setText(
                Session.email(this)
                        + "\n\u09a0\u09bf\u0995\u09be\u09a8\u09be\u09af\u09bc \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ec \u09b8\u0982\u0996\u09cd\u09af\u09be\u09b0 \u0995\u09cb\u09a1\u099f\u09bf \u09b2\u09bf\u0996\u09c1\u09a8"
                        + (deleting ? "\n(অ্যাকাউন্ট ডিলিট করার আগে আরেকবার জিজ্ঞেস করা হবে)" : ""));

        inputCode.addTextChangedListener(new TextWatcher() {
            // The length before the edit; showDigits compares it with the new text so that only
            // added digits pop and deletions do not.
            private int previousLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showDigits(s.toString(), previousLength);
            }
        });
        // Tapping the box row focuses the hidden field, the only place digits are actually
        // entered.
        boxRow.setOnClickListener(v -> showKeyboard());
        buttonVerify.setOnClickListener(v -> verify());
        buttonResend.setOnClickListener(v -> sendCode());

        // Change-email and logout are made visible only in the verify flow.
        if (PURPOSE_VERIFY.equals(purpose)) {
            View changeEmail = findViewById(R.id.buttonChangeEmail);
            changeEmail.setVisibility(View.VISIBLE);
            changeEmail.setOnClickListener(v -> {
                startActivity(new Intent(this, EmailActivity.class));
                finish();
            });

            View logout = findViewById(R.id.buttonLogout);
            logout.setVisibility(View.VISIBLE);
            logout.setOnClickListener(v -> LoginActivity.logout(this));
        }

        AuthAnimations.start(this, findViewById(R.id.authContent), buttonVerify);

        showDigits("", 0);
        // The savedInstanceState check keeps a rotation from sending a second email; a recreated
        // screen instead restarts the full 60-second wait.
        if (getIntent().getBooleanExtra(EXTRA_SEND, false) && savedInstanceState == null) {
            sendCode();
        } else {
            startResendCountdown();
        }

        // Open the keyboard once the screen has settled.
        inputCode.postDelayed(this::showKeyboard, 700);
    }

    private void showKeyboard() {
        inputCode.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(inputCode, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Paint the six boxes from the hidden field, then auto-verify a full code. */
    private void showDigits(String digits, int previousLength) {
        for (int i = 0; i < LENGTH; i++) {
            boxes[i].setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
            // The box receiving the next keystroke wears the accent colour.
            boxes[i].setBackgroundResource(i == digits.length()
                    ? R.drawable.bg_otp_active : R.drawable.bg_otp);
        }
        // Only growth pops, and only the box of the newest digit: going from 2 to 3 digits scales
        // boxes[2] from 0.5 back to 1.
        if (digits.length() > previousLength) {
            TextView typed = boxes[digits.length() - 1];
            typed.setScaleX(0.5f);
            typed.setScaleY(0.5f);
            typed.animate().scaleX(1f).scaleY(1f).setDuration(260)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
        }
        // Editing clears an old error message, but leaves the verifying or success text in place
        // while a request is busy.
        if (!busy) {
            textStatus.setText("");
        }
        // Reaching six digits submits without a tap on Verify; busy keeps a pending request from
        // being sent twice.
        if (digits.length() == LENGTH && !busy) {
            verify();
        }
    }

    private void sendCode() {
        // Disabled for the duration of the request, and both callbacks restart the countdown, so
        // resend becomes available again only after 60 seconds even when sending failed.
        buttonResend.setEnabled(false);
        Api.post(this, "otp_send.php", body(null), new Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                Toast.makeText(OtpActivity.this, data.optString("message"), Toast.LENGTH_SHORT).show();
                startResendCountdown();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(OtpActivity.this, message, Toast.LENGTH_LONG).show();
                startResendCountdown();
            }
        });
    }

    private void startResendCountdown() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        buttonResend.setEnabled(false);
        resendTimer = new CountDownTimer(RESEND_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors, so adding 1 shows 60 down to 1: 59,400ms left gives
                // 59+1 = 60, and 400ms gives 1.
                long seconds = millisUntilFinished / 1000 + 1;
                buttonResend.setText(getString(R.string.otp_resend) + " (" + seconds + ")");
            }

            @Override
            public void onFinish() {
                buttonResend.setText(R.string.otp_resend);
                buttonResend.setEnabled(true);
            }
        }.start();
    }

    /**
     * Called with null when sending a code, so only verify requests carry a code field. A
     * JSONException from put is rethrown unchecked.
     */
    private JSONObject body(String code) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("purpose", purpose);
            if (code != null) {
                fields.put("code", code);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private void verify() {
        String code = inputCode.getText().toString();
        // Checked first so a tap on Verify cannot start a second request while auto-submit's
        // request is pending.
        if (busy) {
            return;
        }
        // A short code shows the error without clearing, so the digits already typed stay.
        if (code.length() < LENGTH) {
            showWrong("৬ সংখ্যার কোডটি লিখুন", false);
            return;
        }
        // Set before posting so that keystrokes arriving during the request cannot trigger another
        // verify.
        busy = true;
        buttonVerify.setEnabled(false);
        textStatus.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        textStatus.setText("যাচাই করা হচ্ছে…");

        Api.post(this, "otp_verify.php", body(code), new Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                showRight();
                // Let the green wash roll across the boxes before leaving.
                JSONObject payload = data.optJSONObject("data");
                // 900ms covers the box stagger in showRight. The isDestroyed check stops
                // navigation if the user left meanwhile.
                boxRow.postDelayed(() -> {
                    if (!isDestroyed()) {
                        onCodeAccepted(payload);
                    }
                }, 900);
            }

            @Override
            public void onError(String message) {
                // Clearing busy lets the emptied field accept a fresh code that auto-submits
                // again.
                busy = false;
                buttonVerify.setEnabled(true);
                showWrong(message, true);
            }
        });
    }

    /** Show the code as accepted: the status text, then a green pop travelling across the boxes. */
    private void showRight() {
        textStatus.setTextColor(ContextCompat.getColor(this, R.color.success));
        textStatus.setText("✓ কোড সঠিক");
        for (int i = 0; i < LENGTH; i++) {
            TextView box = boxes[i];
            // Each box starts 70ms after the one before: the sixth starts at 350ms and its 300ms
            // pop ends at 650ms, before the 900ms hand-off.
            box.postDelayed(() -> {
                box.setBackgroundResource(R.drawable.bg_otp_correct);
                box.setScaleX(1.3f);
                box.setScaleY(1.3f);
                box.animate().scaleX(1f).scaleY(1f).setDuration(300)
                        .setInterpolator(new OvershootInterpolator(2f)).start();
            }, i * 70L);
        }
    }

    private void showWrong(String message, boolean clear) {
        textStatus.setTextColor(ContextCompat.getColor(this, R.color.danger));
        textStatus.setText(message);
        for (TextView box : boxes) {
            box.setBackgroundResource(R.drawable.bg_otp_wrong);
        }
        float density = getResources().getDisplayMetrics().density;
        // CycleInterpolator(4) swings the row back and forth four times, up to 14dp either side,
        // within 450ms.
        boxRow.animate().translationX(14 * density).setDuration(450)
                .setInterpolator(new CycleInterpolator(4))
                .withEndAction(() -> {
                    // Resets the row to exactly zero so that no rounding offset is left behind.
                    boxRow.setTranslationX(0);
                    if (clear) {
                        // Emptying the field runs showDigits, which repaints the boxes as empty
                        // and blanks the status because busy is now false. The message is
                        // therefore written again on the next line.
                        inputCode.setText("");
                        textStatus.setText(message);
                    }
                })
                .start();
    }

    /** A code that was accepted: either carry on into the app, or finish a deletion. */
    private void onCodeAccepted(JSONObject data) {
        // For verify, the returned user is stored when a payload is present, and the email is
        // marked verified either way before the main screen opens.
        if (PURPOSE_VERIFY.equals(purpose)) {
            if (data != null) {
                Session.saveUser(this, data.optJSONObject("user"));
            }
            Session.setEmailVerified(this, true);
            LoginActivity.openMain(this);
            return;
        }

        // Deleting an account is irreversible, so it gets one more deliberate tap.
        String token = data == null ? "" : data.optString("delete_token");
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_confirm_title)
                .setMessage(R.string.delete_confirm_message)
                .setCancelable(false)
                .setNegativeButton(R.string.action_cancel, (d, w) -> finish())
                .setPositiveButton(R.string.action_delete, (d, w) -> deleteAccount(token))
                .show();
    }

    private void deleteAccount(String token) {
        JSONObject body = new JSONObject();
        try {
            body.put("delete_token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        textStatus.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        textStatus.setText("অ্যাকাউন্ট ডিলিট করা হচ্ছে…");

        Api.post(this, "account_delete.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                Toast.makeText(OtpActivity.this, data.optString("message"), Toast.LENGTH_LONG).show();
                Session.clear(OtpActivity.this);
                // The session is cleared first. CLEAR_TASK with NEW_TASK drops every existing
                // activity, so login becomes the only screen left.
                startActivity(new Intent(OtpActivity.this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            @Override
            public void onError(String message) {
                Toast.makeText(OtpActivity.this, message, Toast.LENGTH_LONG).show();
                // A failed deletion closes this screen after showing the server's message.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps onTick from updating the button of a destroyed screen.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }
}
