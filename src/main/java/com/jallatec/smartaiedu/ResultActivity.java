/*
 * Shows the graded result of one exam, read from a JSON string passed in the intent extra.
 * onCreate parses that string, fills the score, pass/fail verdict and count summary, then hands
 * the "review" array to the nested adapter. The adapter binds one card per array element: the
 * numbered question, the chosen option with a tick or cross, the correct option, and an
 * explanation that is hidden when empty. The Done button and an unparsable payload both close the
 * screen.
 */
package com.jallatec.smartaiedu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graded result of one exam plus a per-question review: marks, the right
 * answer, the selected option, and the explanation text.
 *
 * <p>Launched with the result as a raw JSON string.
 */
public class ResultActivity extends AppCompatActivity {

    /** The result, as a raw JSON string. */
    public static final String EXTRA_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        JSONObject r;
        try {
            // String.valueOf turns a missing extra into the text "null", which is not a JSON
            // object, so a launch without the extra also lands in the catch below.
            r = new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_RESULT)));
        } catch (JSONException e) {
            finish();       // nothing to show without the payload
            return;
        }

        setTitle(r.optString("title"));
        // A missing "passed" reads as false, so the verdict falls back to the fail message; the
        // optInt counts below likewise read 0 when absent.
        boolean passed = r.optBoolean("passed");

        ((TextView) findViewById(R.id.textScore)).setText(
                ExamActivity.formatScore(r.optDouble("score")) + " / " + r.optInt("total"));
        ((TextView) findViewById(R.id.textVerdict)).setText(
                passed ? "অভিনন্দন! আপনি পাস করেছেন" : "পাস হয়নি, আবার চেষ্টা করুন");

        String summary = "সঠিক " + r.optInt("correct")
                + " • ভুল " + r.optInt("wrong")
                + " • উত্তর দেননি " + r.optInt("skipped");
        // The reward line is shown only when points were actually earned.
        int pointsEarned = r.optInt("points_earned");
        if (pointsEarned > 0) {
            summary += "\n+" + pointsEarned + " পয়েন্ট অর্জন করেছেন";
        }
        ((TextView) findViewById(R.id.textSummary)).setText(summary);

        JSONArray review = r.optJSONArray("review");
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // A result without a "review" array gets an empty one, so getItemCount returns 0 and the
        // list is simply blank instead of failing on null.
        recycler.setAdapter(new ReviewAdapter(review == null ? new JSONArray() : review));

        findViewById(R.id.buttonDone).setOnClickListener(v -> finish());
    }

    /** One review card per question. */
    private static class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.Holder> {

        /**
         * Position n in the list binds element n of this array, so its order is the on-screen
         * order.
         */
        private final JSONArray review;

        ReviewAdapter(JSONArray review) {
            this.review = review;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_review, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            JSONObject q = review.optJSONObject(position);
            String given = q.optString("given");     // "" when skipped
            String correct = q.optString("correct");

            // Questions are numbered from the 1-based adapter position, e.g. position 0 shows "1.
            // ".
            holder.question.setText((position + 1) + ". " + q.optString("question"));

            // An empty given means the question was skipped: the muted not-answered line appears
            // with no tick or cross.
            if (given.isEmpty()) {
                holder.given.setText("আপনার উত্তর: দেননি");
                holder.given.setTextColor(ContextCompat.getColor(
                        holder.itemView.getContext(), R.color.text_muted));
            } else {
                boolean right = given.equals(correct);
                // The option text is found by building the key from the answer, so a given of "b"
                // reads "option_b"; equality with "correct" picks the tick and green, anything
                // else the cross and red.
                holder.given.setText("আপনার উত্তর: " + q.optString("option_" + given)
                        + (right ? "  ✓" : "  ✗"));
                holder.given.setTextColor(ContextCompat.getColor(
                        holder.itemView.getContext(), right ? R.color.success : R.color.danger));
            }

            // Uses the same key scheme, built from the correct answer instead of the given one.
            holder.correct.setText("সঠিক উত্তর: " + q.optString("option_" + correct));

            // optString renders a JSON null as the text "null", so an explicit null is mapped to
            // "" first; an empty explanation then hides the whole line.
            String explanation = q.isNull("explanation") ? "" : q.optString("explanation");
            holder.explanation.setText("ব্যাখ্যা: " + explanation);
            holder.explanation.setVisibility(explanation.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return review.length();
        }

        static class Holder extends RecyclerView.ViewHolder {

            final TextView question;
            final TextView given;
            final TextView correct;
            final TextView explanation;

            Holder(View v) {
                super(v);
                question = v.findViewById(R.id.textQuestion);
                given = v.findViewById(R.id.textGiven);
                correct = v.findViewById(R.id.textCorrect);
                explanation = v.findViewById(R.id.textExplanation);
            }
        }
    }
}
