/*
 * Binds a JSON array of multiple-choice questions to a RecyclerView as one row per question,
 * followed by a single footer row at position questions.length(). Answers, AI explanation texts
 * and AI loading flags are kept in parallel arrays indexed like the JSON array. An option click
 * writes into chosen, refreshes both its row and the footer, and then tells the host through
 * Listener. The host pushes results back with setAiLoading, setAiText, setFooterEnabled and
 * setSubmitted. Review rows (coloured options, explanation, AI and bookmark actions) appear only
 * after setSubmitted on an adapter built with review true.
 */
package com.jallatec.smartaiedu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Question list for the MCQ screen, plus a trailing footer with the summary and submit button. */
public class McqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index i of LETTERS, LABELS and QuestionHolder.options all describe the same option; the
     * letter picks the JSON key "option_" + letter and is what gets compared with the question's
     * "correct" value.
     */
    static final String[] LETTERS = {"a", "b", "c", "d"};
    private static final String[] LABELS = {"ক", "খ", "গ", "ঘ"};

    private static final int TYPE_QUESTION = 0;
    private static final int TYPE_FOOTER = 1;

    public interface Listener {
        void onAnswered();

        void onAskAi(int position);

        void onBookmark(int position);

        void onFooterButton();
    }

    private final JSONArray questions;
    private final boolean review;
    private final Listener listener;
    /** Chosen letter per question, null until the student picks one. */
    private final String[] chosen;
    /** AI explanation text per question, null until requested. */
    private final String[] aiTexts;
    private final boolean[] aiLoading;
    private boolean footerEnabled = true;
    /**
     * Once true, option clicks are ignored and options are disabled; no method in this class sets
     * it back to false.
     */
    private boolean submitted;

    public McqAdapter(JSONArray questions, boolean review, Listener listener) {
        this.questions = questions;
        this.review = review;
        this.listener = listener;
        // The three per-question arrays are sized once here, so the JSON array must keep this
        // length for as long as the adapter uses it.
        this.chosen = new String[questions.length()];
        this.aiTexts = new String[questions.length()];
        this.aiLoading = new boolean[questions.length()];
    }

    /**
     * Returns the live array rather than a copy, so the caller sees picks as they happen, and its
     * writes show on the next bind.
     */
    public String[] getChosen() {
        return chosen;
    }

    /**
     * Counts non-null entries, so with 10 questions and 7 picks it returns 7, whatever order they
     * were picked in.
     */
    public int answeredCount() {
        int count = 0;
        for (String chosenLetter : chosen) {
            if (chosenLetter != null) count++;
        }
        return count;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /** Marks the answers as submitted and rebinds every row. */
    public void setSubmitted() {
        this.submitted = true;
        notifyDataSetChanged();
    }

    public void setFooterEnabled(boolean enabled) {
        this.footerEnabled = enabled;
        // The footer is the row right after the last question, so only it is rebound.
        notifyItemChanged(questions.length());
    }

    public void setAiLoading(int index, boolean loading) {
        // The index is a question position; anything outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        aiLoading[index] = loading;
        notifyItemChanged(index);
    }

    public void setAiText(int index, String text) {
        // Clearing the flag here means a null text re-shows an enabled AI button, so the student
        // can ask again.
        aiLoading[index] = false;
        aiTexts[index] = text;
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return questions.length() + 1; // + footer
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 questions, positions 0–4 are questions and position 5 is the footer.
        return position == questions.length() ? TYPE_FOOTER : TYPE_QUESTION;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(inflater.inflate(R.layout.item_mcq_footer, parent, false));
        }
        return new QuestionHolder(inflater.inflate(R.layout.item_mcq, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class, which matches the view type because onCreateViewHolder
        // builds a FooterHolder only for TYPE_FOOTER.
        if (holder instanceof FooterHolder) {
            bindFooter((FooterHolder) holder);
        } else {
            bindQuestion((QuestionHolder) holder, position);
        }
    }

    private void bindFooter(FooterHolder holder) {
        int total = questions.length();
        if (submitted) {
            holder.text.setText(review
                    ? "সব প্রশ্নের সঠিক উত্তর ও ব্যাখ্যা উপরে দেখানো হয়েছে।" : "উত্তর জমা হয়েছে।");
            holder.button.setText(R.string.action_done);
        } else {
            // With 10 questions and 7 answered, the text shows both counts plus a second line with
            // 3 left; once all 10 are answered that second line is left off.
            int answered = answeredCount();
            holder.text.setText(total + " টি প্রশ্নের মধ্যে " + answered + " টির উত্তর দিয়েছেন"
                    + (answered < total ? "\n(" + (total - answered) + " টি বাকি)" : ""));
            holder.button.setText(R.string.action_submit);
        }
        // Applied in both states, so the host can disable the button while its own submit or
        // finish work runs.
        holder.button.setEnabled(footerEnabled);
        holder.button.setOnClickListener(v -> listener.onFooterButton());
    }

    private void bindQuestion(QuestionHolder holder, int position) {
        JSONObject q = questions.optJSONObject(position);
        holder.question.setText((position + 1) + ". " + q.optString("question"));

        String selected = chosen[position];
        // Colours and explanations need both flags; a non-review adapter that has been submitted
        // only disables its options.
        boolean reviewing = submitted && review;
        String correct = q.optString("correct");

        for (int i = 0; i < 4; i++) {
            TextView option = holder.options[i];
            String letter = LETTERS[i];
            option.setText(LABELS[i] + ")  " + q.optString("option_" + letter));

            // The correct option is always marked correct, even if chosen; a wrong pick is marked
            // wrong, and the rest stay plain. If "correct" matches none of a–d, nothing is marked
            // correct.
            if (reviewing) {
                int background = R.drawable.bg_option;
                if (letter.equals(correct)) background = R.drawable.bg_option_correct;
                else if (letter.equals(selected)) background = R.drawable.bg_option_wrong;
                option.setBackgroundResource(background);
                option.setSelected(false);
            } else {
                option.setBackgroundResource(R.drawable.bg_option);
                option.setSelected(letter.equals(selected));
            }
            // Reads back the label just set, so the check mark is prefixed to it; it appears only
            // outside review, where colours mark the pick instead.
            option.setText((letter.equals(selected) && !reviewing ? "✓ " : "") + option.getText());
            option.setEnabled(!submitted);

            // Holders are recycled, so the position is read at click time instead of captured;
            // submitted is checked again because a listener from an earlier bind can still fire.
            option.setOnClickListener(v -> {
                int current = holder.getBindingAdapterPosition();
                if (current == RecyclerView.NO_POSITION || submitted) return;
                chosen[current] = letter;
                notifyItemChanged(current);
                // Rebinds the footer so its answered count follows the new pick.
                notifyItemChanged(questions.length());
                listener.onAnswered();
            });
        }

        // A recycled holder may still have these views visible from an earlier review bind, so
        // they are hidden explicitly.
        if (!reviewing) {
            holder.explanation.setVisibility(View.GONE);
            holder.actions.setVisibility(View.GONE);
            holder.aiText.setVisibility(View.GONE);
            return;
        }

        // Review: explanation + AI explanation + bookmark
        String explanation;
        if (selected == null) {
            explanation = "— উত্তর দেননি। সঠিক উত্তর সবুজ রঙে দেখানো হয়েছে।";
        } else if (selected.equals(correct)) {
            explanation = "✓ সঠিক উত্তর!";
        } else {
            explanation = "✗ ভুল হয়েছে। সঠিক উত্তর সবুজ রঙে দেখানো হয়েছে।";
        }
        // Skips a missing, JSON-null or empty explanation, so only real text gets the explanation
        // suffix.
        if (!q.isNull("explanation") && !q.optString("explanation").isEmpty()) {
            explanation += "\n\nব্যাখ্যা: " + q.optString("explanation");
        }
        holder.explanation.setText(explanation);
        holder.explanation.setVisibility(View.VISIBLE);
        holder.actions.setVisibility(View.VISIBLE);

        String ai = aiTexts[position];
        // Once AI text has arrived the button is hidden and the text view takes its place.
        holder.aiButton.setVisibility(ai == null ? View.VISIBLE : View.GONE);
        holder.aiButton.setEnabled(!aiLoading[position]);
        holder.aiButton.setText(aiLoading[position] ? R.string.ai_thinking : R.string.action_ai_explain);
        holder.aiButton.setOnClickListener(v -> {
            int current = holder.getBindingAdapterPosition();
            if (current != RecyclerView.NO_POSITION) listener.onAskAi(current);
        });
        holder.aiText.setText(ai);
        holder.aiText.setVisibility(ai == null ? View.GONE : View.VISIBLE);

        // optInt gives 0 for a missing value, so only exactly 1 counts; the label changes only
        // when the host updates the JSON and rebinds this row.
        boolean bookmarked = q.optInt("bookmarked") == 1;
        holder.bookmark.setText(bookmarked ? "★ বুকমার্ক করা" : "☆ বুকমার্ক");
        holder.bookmark.setOnClickListener(v -> {
            int current = holder.getBindingAdapterPosition();
            if (current != RecyclerView.NO_POSITION) listener.onBookmark(current);
        });
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView question;
        final TextView[] options = new TextView[4];
        final TextView explanation;
        final TextView aiText;
        final TextView bookmark;
        final Button aiButton;
        final View actions;

        QuestionHolder(@NonNull View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.textQuestion);
            options[0] = itemView.findViewById(R.id.optionA);
            options[1] = itemView.findViewById(R.id.optionB);
            options[2] = itemView.findViewById(R.id.optionC);
            options[3] = itemView.findViewById(R.id.optionD);
            explanation = itemView.findViewById(R.id.textExplanation);
            actions = itemView.findViewById(R.id.rowActions);
            aiButton = itemView.findViewById(R.id.buttonAiExplain);
            bookmark = itemView.findViewById(R.id.buttonBookmark);
            aiText = itemView.findViewById(R.id.textAiExplanation);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final Button button;

        FooterHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.textFooter);
            button = itemView.findViewById(R.id.buttonSubmit);
        }
    }
}
