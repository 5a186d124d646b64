/*
 * Runs a timed multiple-choice exam. loadExam fetches the questions, builds the McqAdapter and
 * starts a countdown from duration_minutes. Answer changes refresh the counter. The footer button
 * asks for confirmation before calling submit, while timer expiry calls submit directly. submit
 * posts a map of question id to chosen answer, then opens ResultActivity with the raw result JSON
 * and finishes. The submitting flag keeps the button and the timer from sending two posts at once.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamActivity extends AppCompatActivity implements McqAdapter.Listener {

    public static final String EXTRA_EXAM_ID = "exam_id";

    /**
     * Taken from the intent; 0 when the extra is missing.
     */
    private long examId;
    private TextView textCounter;
    private TextView textTimer;
    private RecyclerView list;
    private McqAdapter adapter;
    private CountDownTimer timer;

    /**
     * Starts empty, so its length is 0 until a load succeeds and replaces it.
     */
    private JSONArray questions = new JSONArray();
    /**
     * True while a submit post is in flight; reset on error so a retry or timer expiry can submit
     * again.
     */
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        examId = getIntent().getLongExtra(EXTRA_EXAM_ID, 0);

        textCounter = findViewById(R.id.textCounter);
        textTimer = findViewById(R.id.textTimer);
        list = findViewById(R.id.listQuestions);
        list.setLayoutManager(new LinearLayoutManager(this));

        // Leaving mid-exam abandons the attempt — ask first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                new AlertDialog.Builder(ExamActivity.this)
                        .setMessage("পরীক্ষা থেকে বের হলে উত্তরগুলো জমা হবে না। বের হতে চান?")
                        .setPositiveButton("বের হব", (dialog, which) -> finish())
                        .setNegativeButton("না", null)
                        .show();
            }
        });

        loadExam();
    }

    private void loadExam() {
        Api.get(this, "exam.php?id=" + examId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Left while loading: no timer may start once the screen is going away.
                if (isFinishing()) return;
                JSONObject data = response.optJSONObject("data");
                JSONArray items = data == null ? null : data.optJSONArray("questions");
                // A missing data object, a missing questions array or an empty one all go through
                // onError, which toasts and closes the screen.
                if (items == null || items.length() == 0) {
                    onError("এই পরীক্ষায় কোনো প্রশ্ন নেই");
                    return;
                }
                setTitle(data.optString("title"));
                questions = items;
                adapter = new McqAdapter(questions, false, ExamActivity.this);
                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);
                updateCounter();
                // 30 minutes gives 30 × 60,000 = 1,800,000 ms; a missing key uses 10 minutes,
                // which is 600,000 ms.
                startTimer(data.optInt("duration_minutes", 10) * 60_000L);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ExamActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void startTimer(long millis) {
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long remaining) {
                // 125,400 ms left gives 125 s, displayed as "02:05"; minutes are not capped, so a
                // 120-minute exam first shows "120:00".
                long seconds = remaining / 1000;
                textTimer.setText(String.format(Locale.US, "%02d:%02d",
                        seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                textTimer.setText("সময় শেষ");
                Toast.makeText(ExamActivity.this, "সময় শেষ, উত্তর জমা হচ্ছে", Toast.LENGTH_SHORT).show();
                // Expiry submits without confirmation; if a post is already in flight, submit
                // returns at its guard.
                submit();
            }
        }.start();
    }

    private void updateCounter() {
        textCounter.setText("উত্তর দেওয়া: " + adapter.answeredCount() + " / " + questions.length());
    }

    @Override
    public void onAnswered() {
        updateCounter();
    }

    @Override
    public void onFooterButton() {
        confirmSubmit();
    }

    /**
     * Bookmarking and AI help do nothing on this screen.
     */
    @Override
    public void onBookmark(int questionPosition) {}

    @Override
    public void onAskAi(int questionPosition) {}

    /**
     * With 20 questions and 17 answered, the message reports 17 of 20 and adds a line for the 3
     * left; that line is omitted when all are answered.
     */
    private void confirmSubmit() {
        int total = questions.length();
        int answered = adapter.answeredCount();
        StringBuilder message = new StringBuilder()
                .append(total).append(" টি প্রশ্নের মধ্যে ").append(answered).append(" টির উত্তর দিয়েছেন।");
        if (answered < total) {
            message.append("\n").append(total - answered).append(" টি প্রশ্নের উত্তর বাকি আছে।");
        }
        message.append("\n\nআপনি কি সত্যিই উত্তর জমা দিতে চান?");

        new AlertDialog.Builder(this)
                .setTitle("জমা দেওয়ার নিশ্চয়তা")
                .setMessage(message.toString())
                .setPositiveButton("হ্যাঁ, জমা দিন", (dialog, which) -> submit())
                .setNegativeButton("না", null)
                .show();
    }

    private void submit() {
        // A null adapter means the exam never loaded, so there is nothing to send.
        if (submitting || adapter == null) return;
        submitting = true;
        adapter.setFooterEnabled(false);

        String[] chosen = adapter.getChosen();
        JSONObject body = new JSONObject();
        try {
            JSONObject answers = new JSONObject();
            // chosen is indexed in parallel with questions; unanswered (null) slots are skipped.
            // For example, chosen[2] = "b" for a question with id 57 becomes "57": "b".
            for (int i = 0; i < chosen.length; i++) {
                if (chosen[i] != null) {
                    answers.put(String.valueOf(questions.optJSONObject(i).optLong("id")), chosen[i]);
                }
            }
            body.put("exam_id", examId);
            body.put("answers", answers);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex); // static keys — cannot happen
        }

        Api.post(this, "exam_submit.php", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The timer is cancelled only on success, so after a failed post it keeps running
                // and can still auto-submit.
                if (timer != null) timer.cancel();
                JSONObject data = response.optJSONObject("data");
                startActivity(new Intent(ExamActivity.this, ResultActivity.class)
                        .putExtra("result", String.valueOf(data)));
                finish();
            }

            @Override
            public void onError(String message) {
                submitting = false;
                adapter.setFooterEnabled(true);
                Toast.makeText(ExamActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from calling submit after the screen is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /** Format a score trimming a needless ".00": 20.0 → "20", -0.25 → "-0.25". */
    public static String formatScore(double value) {
        // Whole values print through a long cast. Other values get two decimals with trailing
        // zeros removed, so 7.5 becomes "7.50" and then "7.5".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "");
    }
}
