/*
 * Runs one practice set: it fetches the questions, tracks answers through McqAdapter callbacks,
 * and grades locally after a confirmed submit. The questions array is shared with the adapter, and
 * score() matches the adapter's chosen answers to each question's correct field by index.
 * updateCounter, score and the listener methods all dereference adapter, so they depend on it
 * being created in the load callback before anything else runs. AI explanations and bookmark
 * toggles are separate posts keyed by question id that update a single row.
 */
package com.jallatec.smartaiedu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The practice-set solving screen. Loads the question list from practice.php
 * with the query passed in the intent and renders it with the shared
 * {@link McqAdapter}; the whole set is graded at once on submit.
 */
public class PracticeActivity extends AppCompatActivity implements McqAdapter.Listener {

    public static final String EXTRA_TITLE = "title";
    /**
     * Appended as-is after "practice.php?", so the caller must pass an already encoded query
     * string.
     */
    public static final String EXTRA_QUERY = "query";

    private TextView textCounter;
    private RecyclerView list;
    private McqAdapter adapter;
    /**
     * Replaced by the server's list on a successful load; it stays empty until then.
     */
    private JSONArray questions = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        textCounter = findViewById(R.id.textCounter);
        list = findViewById(R.id.listQuestions);
        list.setLayoutManager(new LinearLayoutManager(this));

        // Unsubmitted answers would be lost on Back - make sure that's intentional.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // While loading (adapter null), after submit, or with nothing answered, Back
                // leaves at once; otherwise a dialog confirms that answers will be lost.
                if (adapter == null || adapter.isSubmitted() || adapter.answeredCount() == 0) {
                    finish();
                } else {
                    new AlertDialog.Builder(PracticeActivity.this)
                            .setMessage("জমা না দিয়ে বের হলে দেওয়া উত্তরগুলো হারিয়ে যাবে। বের হতে চান?")
                            .setPositiveButton("বের হব", (d, which) -> finish())
                            .setNegativeButton("না", null).show();
                }
            }
        });

        Api.get(this, "practice.php?" + getIntent().getStringExtra(EXTRA_QUERY), new Api.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                // A missing or empty list goes through onError, which shows the message and closes
                // the screen.
                if (data == null || data.length() == 0) {
                    onError("এখানে এখনো কোনো প্রশ্ন নেই");
                    return;
                }
                questions = data;
                // The same array object is handed to the adapter, so edits to a question here,
                // such as the bookmark flag, are made to the objects the adapter holds.
                adapter = new McqAdapter(questions, true, PracticeActivity.this);
                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);
                updateCounter();
            }

            @Override public void onError(String message) {
                Toast.makeText(PracticeActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void updateCounter() {
        // Before submit the counter shows progress as answered over total; after submit it shows
        // the three-way score.
        if (adapter.isSubmitted()) {
            int[] score = score();
            textCounter.setText("সঠিক " + score[0] + " · ভুল " + score[1]
                    + " · উত্তর দেননি " + score[2] + "  (মোট " + questions.length() + ")");
        } else {
            textCounter.setText("উত্তর দেওয়া: " + adapter.answeredCount() + " / "
                    + questions.length());
        }
    }

    /** @return {@code [correct, wrong, blank]} */
    private int[] score() {
        // Index i of chosen lines up with question i; a null entry means unanswered.
        String[] chosen = adapter.getChosen();
        int correct = 0, wrong = 0;
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i] == null) continue;
            // Compared as strings against the question's correct field; a missing field gives ""
            // and counts as wrong for any chosen answer.
            if (chosen[i].equals(questions.optJSONObject(i).optString("correct"))) correct++;
            else wrong++;
        }
        // Blank is derived rather than counted, e.g. chosen ["A", null, "B"] with correct answers
        // A, C, C gives correct 1, wrong 1, blank 1.
        return new int[] { correct, wrong, chosen.length - correct - wrong };
    }

    /**
     * Called by the adapter on each answer change, so the progress counter stays current.
     */
    @Override public void onAnswered() { updateCounter(); }

    /** The footer button: asks to confirm submission before submit, closes the screen after. */
    @Override public void onFooterButton() {
        // After submit the same button just closes the screen.
        if (adapter.isSubmitted()) {
            finish();
            return;
        }
        int total = questions.length();
        int answered = adapter.answeredCount();
        StringBuilder message = new StringBuilder()
                .append(total).append(" টি প্রশ্নের মধ্যে ").append(answered)
                .append(" টির উত্তর দিয়েছেন।");
        // The extra line about unanswered questions appears only when some are still unanswered.
        if (answered < total) {
            message.append("\n").append(total - answered).append(" টি প্রশ্নের উত্তর বাকি আছে।");
        }
        message.append("\n\nআপনি কি সত্যিই উত্তর জমা দিতে চান?");
        new AlertDialog.Builder(this)
                .setTitle("জমা দেওয়ার নিশ্চয়তা")
                .setMessage(message.toString())
                .setPositiveButton("হ্যাঁ, জমা দিন", (d, which) -> submit())
                .setNegativeButton("না", null).show();
    }

    private void submit() {
        // Grading happens only here, after the user confirms in onFooterButton's dialog.
        adapter.setSubmitted();
        updateCounter();
        // Returns to the top so the user can review answers and explanations from the first
        // question.
        list.scrollToPosition(0);
        int[] score = score();
        new AlertDialog.Builder(this)
                .setTitle("ফলাফল")
                .setMessage("মোট প্রশ্ন: " + questions.length()
                        + "\nসঠিক: " + score[0] + "\nভুল: " + score[1]
                        + "\nউত্তর দেননি: " + score[2]
                        + "\n\nপ্রতিটি প্রশ্নের সঠিক উত্তর ও ব্যাখ্যা এখন তালিকায় দেখতে পাবেন।")
                .setPositiveButton(R.string.action_done, null).show();
    }

    @Override public void onAskAi(int position) {
        JSONObject body = new JSONObject();
        try {
            body.put("question_id", questions.optJSONObject(position).optLong("id"));
            // Sends the user's chosen option for this question, which is null if it was left
            // unanswered.
            body.put("given", adapter.getChosen()[position]);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // The loading state for this row is cleared in onError; on success the row receives the
        // text instead.
        adapter.setAiLoading(position, true);
        Api.post(this, "ai_explain.php", body, new Api.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // A response with no data object still fills the row, with an empty string.
                adapter.setAiText(position, data == null ? "" : data.optString("answer"));
            }

            @Override public void onError(String message) {
                adapter.setAiLoading(position, false);
                Toast.makeText(PracticeActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override public void onBookmark(int position) {
        JSONObject question = questions.optJSONObject(position);
        JSONObject body = new JSONObject();
        try {
            body.put("question_id", question.optLong("id"));
        } catch (JSONException e) { throw new IllegalStateException(e); }
        Api.post(this, "bookmark_toggle.php", body, new Api.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                try {
                    // Stored as 1 or 0 from the server's reply, not flipped locally, so the row
                    // matches the server state; a missing data object counts as not bookmarked.
                    question.put("bookmarked", data != null && data.optBoolean("bookmarked") ? 1 : 0);
                } catch (JSONException e) { throw new IllegalStateException(e); }
                // Rebinds only this row with the updated question object.
                adapter.notifyItemChanged(position);
            }

            @Override public void onError(String message) {
                Toast.makeText(PracticeActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
