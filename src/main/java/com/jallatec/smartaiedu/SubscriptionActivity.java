/*
 * Shows the user's subscription state and lets them start a monthly or yearly purchase. load
 * fetches subscription.php, fills the level, status and note texts, and shows a plan button only
 * for a positive price, enabled only when the server reports payment_ready. buy posts the chosen
 * plan to pay_start.php and launches PaymentActivity with the returned url and done_url. Whatever
 * result that activity returns, load runs again with afterPayment set, and a toast reports whether
 * access is now paid.
 */
package com.jallatec.smartaiedu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {

    private TextView textLevel;
    private TextView textStatus;
    private TextView textNote;
    private Button buttonMonthly;
    private Button buttonYearly;
    /**
     * Last payment_ready value from the server. It is false until the first successful load, so
     * buttons re-enabled before then stay disabled.
     */
    private boolean paymentReady;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The result code is ignored and the screen simply reloads.
     */
    private final ActivityResultLauncher<Intent> payment = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> load(true));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        setTitle(R.string.action_subscription);

        textLevel = findViewById(R.id.textLevel);
        textStatus = findViewById(R.id.textStatus);
        textNote = findViewById(R.id.textNote);
        buttonMonthly = findViewById(R.id.buttonMonthly);
        buttonYearly = findViewById(R.id.buttonYearly);

        buttonMonthly.setOnClickListener(view -> buy("monthly"));
        buttonYearly.setOnClickListener(view -> buy("yearly"));
        load(false);
    }

    /**
     * Entry point for locked content: toasts the locked message, then opens this screen from the
     * given context.
     */
    public static void openForLocked(Context context) {
        Toast.makeText(context, R.string.locked_message, Toast.LENGTH_SHORT).show();
        context.startActivity(new Intent(context, SubscriptionActivity.class));
    }

    /**
     * Paid takes precedence over trial, and both show days_left (0 when missing). A null access
     * gives an empty string, and any other state reads as a free account.
     */
    public static String describe(JSONObject access) {
        if (access == null) return "";
        if (access.optBoolean("paid"))
            return "প্রিমিয়াম সদস্য • আরও " + access.optInt("days_left") + " দিন";
        if (access.optBoolean("trial"))
            return "ফ্রি ট্রায়াল চলছে • আরও " + access.optInt("days_left") + " দিন";
        return "ফ্রি অ্যাকাউন্ট • প্রিমিয়াম চালু নেই";
    }

    private void load(boolean afterPayment) {
        Api.get(this, "subscription.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                // Without a data object, the screen keeps whatever it showed before.
                if (data == null) return;
                JSONObject access = data.optJSONObject("access");
                textLevel.setText(data.optString("level_name"));
                textStatus.setText(describe(access));
                // Stored before showPlan runs, because showPlan reads it to enable the buttons.
                paymentReady = data.optBoolean("payment_ready");
                // optDouble returns NaN for a missing price, and NaN > 0 is false, so a plan
                // without a price is hidden.
                showPlan(buttonMonthly, "মাসিক", data.optDouble("price_monthly"));
                showPlan(buttonYearly, "বার্ষিক", data.optDouble("price_yearly"));
                // Note precedence: no visible plan, then payments not ready, then existing premium
                // access, otherwise the payment-methods hint.
                if (buttonMonthly.getVisibility() != View.VISIBLE
                        && buttonYearly.getVisibility() != View.VISIBLE)
                    textNote.setText("এই লেভেলের জন্য এখন কোনো প্যাকেজ নেই");
                else if (!paymentReady)
                    textNote.setText("অনলাইন পেমেন্ট শীঘ্রই চালু হবে");
                else if (access != null && access.optBoolean("premium"))
                    textNote.setText("এখন কিনলে নতুন মেয়াদ বর্তমান মেয়াদ শেষ হওয়ার পর থেকে "
                            + "শুরু হবে, কোনো দিন নষ্ট হবে না।");
                else
                    textNote.setText("bKash, Nagad, রকেট বা কার্ড দিয়ে পেমেন্ট করা যাবে");
                // Only after returning from PaymentActivity: the toast reports success when
                // access.paid is true, and an incomplete payment otherwise.
                if (afterPayment) {
                    boolean paid = access != null && access.optBoolean("paid");
                    Toast.makeText(SubscriptionActivity.this,
                            paid ? "প্রিমিয়াম চালু আছে" : "পেমেন্ট সম্পন্ন হয়নি",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SubscriptionActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showPlan(Button button, String label, double price) {
        // A price of 0 or below hides the button; for example, price_yearly 0 leaves only the
        // monthly plan.
        button.setVisibility(price > 0 ? View.VISIBLE : View.GONE);
        button.setEnabled(paymentReady);
        button.setText(label + " — ৳" + ExamActivity.formatScore(price));
    }

    private void buy(String plan) {
        JSONObject body = new JSONObject();
        try {
            body.put("plan", plan);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        // Both buttons are disabled during the request so a second plan can't start in parallel.
        // enableButtons later restores them from paymentReady rather than simply to true.
        buttonMonthly.setEnabled(false);
        buttonYearly.setEnabled(false);
        Api.post(this, "pay_start.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Re-enabled before anything is launched, including when data is missing and no
                // payment screen opens.
                enableButtons();
                JSONObject data = json.optJSONObject("data");
                if (data == null) return;
                payment.launch(new Intent(SubscriptionActivity.this, PaymentActivity.class)
                        .putExtra("url", data.optString("url"))
                        .putExtra("done_url", data.optString("done_url")));
            }

            @Override
            public void onError(String error) {
                enableButtons();
                Toast.makeText(SubscriptionActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void enableButtons() {
        buttonMonthly.setEnabled(paymentReady);
        buttonYearly.setEnabled(paymentReady);
    }
}
