/*
 * Lists either exams or past papers, depending on which toggle button is checked, and opens the
 * tapped row. load() fetches from exams.php or sources.php, turns each item into a row for the
 * RowAdapter and records locked ids, and open() reads those ids to send locked taps to the plans
 * screen. The list reloads on resume, when the tab is shown again, on swipe and on each toggle
 * change.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamsFragment extends Fragment {

    /**
     * Gets its rows from load(); a toggle change empties it before the new fetch.
     */
    private RowAdapter adapter;
    private MaterialButtonToggleGroup toggleGroup;
    private SwipeRefreshLayout swipeRefresh;
    private TextView textEmpty;
    // Locked exams/papers, so a tap can be turned into the plans screen.
    private final Set<Long> lockedIds = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_exams, container, false);
        toggleGroup = view.findViewById(R.id.toggleGroup);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        textEmpty = view.findViewById(R.id.textEmpty);

        // open is the tap callback, and ic_exam is the default icon; paper rows replace it through
        // withIcon.
        adapter = new RowAdapter(this::open, R.drawable.ic_exam);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::load);
        // The listener fires for the button being unchecked as well, so only the newly checked one
        // reloads; clearing first keeps rows from the old mode from being tapped and opened with
        // the new mode's activity.
        toggleGroup.addOnButtonCheckedListener((group, id, checked) -> {
            if (checked) {
                adapter.setRows(new ArrayList<>());
                load();
            }
        });
        return view;
    }

    /**
     * Any checked id other than buttonPastPapers, including none, counts as exam mode.
     */
    private boolean showingPastPapers() {
        return toggleGroup.getCheckedButtonId() == R.id.buttonPastPapers;
    }

    /**
     * The locked check runs before the mode check, so a locked exam or paper never reaches its
     * activity.
     */
    private void open(RowAdapter.Row row) {
        // Locked rows open the plans screen.
        if (lockedIds.contains(row.id)) {
            SubscriptionActivity.openForLocked(requireContext());
            return;
        }
        // The paper's id goes into a query string, e.g. id 42 gives "source_id=42".
        if (showingPastPapers()) {
            // Show the paper's questions as practice
            startActivity(new Intent(requireContext(), PracticeActivity.class)
                    .putExtra("query", "source_id=" + row.id)
                    .putExtra("title", row.title));
        } else {
            startActivity(new Intent(requireContext(), ExamActivity.class)
                    .putExtra("exam_id", row.id));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while hidden, because onHiddenChanged loads when the tab is shown.
        if (!isHidden()) load();
    }

    // Refetch whenever the tab is shown again.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) load();
    }

    private void load() {
        // Pin the mode - it can change while the request is in flight.
        boolean pastPapers = showingPastPapers();
        // Cleared in either callback; a dropped stale result leaves it on for the newer request to
        // clear.
        swipeRefresh.setRefreshing(true);
        Api.get(requireContext(), pastPapers ? "sources.php" : "exams.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Ignore the result if the fragment is detached or the mode changed meanwhile.
                if (!isAdded() || pastPapers != showingPastPapers()) return;
                swipeRefresh.setRefreshing(false);
                List<RowAdapter.Row> rows = new ArrayList<>();
                JSONArray data = body.optJSONArray("data");
                // Cleared only once a response is accepted, so ids unlocked since the last load
                // stop redirecting.
                lockedIds.clear();
                // A missing "data" array yields no rows, which shows the empty text.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    // A missing "locked" field reads as false, so the item is treated as open.
                    if (item.optBoolean("locked")) {
                        lockedIds.add(item.optLong("id"));
                    }
                    rows.add(pastPapers ? paperRow(item) : examRow(item));
                }
                adapter.setRows(rows);
                textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the subtitle from count and duration, e.g. 20 questions and 30 minutes give "20 … •
     * 30 …"; missing values read as 0.
     */
    private static RowAdapter.Row examRow(JSONObject item) {
        String subtitle = item.optInt("question_count") + " টি প্রশ্ন • "
                + item.optInt("duration_minutes") + " মিনিট";
        // The negative-mark part is added only for a value above 0, and a missing field defaults
        // to 0.
        double negative = item.optDouble("negative_mark", 0);
        if (negative > 0) {
            subtitle += " • ভুল উত্তরে -" + ExamActivity.formatScore(negative);
        }
        // Lock wins over score; a missing or null best_score shows the start label, otherwise the
        // best score is formatted by ExamActivity.formatScore.
        String badge = item.optBoolean("locked")
                ? "🔒"
                : item.isNull("best_score")
                ? "শুরু করুন"
                : "সেরা: " + ExamActivity.formatScore(item.optDouble("best_score"));
        return new RowAdapter.Row(item.optLong("id"), item.optString("title"), subtitle, badge);
    }

    /**
     * isNull is true for a missing or null year, leaving only the count; e.g. year 2019 with 50
     * questions gives "2019 • 50 …".
     */
    private static RowAdapter.Row paperRow(JSONObject item) {
        String subtitle = item.optInt("question_count") + " টি প্রশ্ন";
        String year = item.isNull("year") ? null : item.optInt("year") + " • " + subtitle;
        // Past papers use the history icon.
        return new RowAdapter.Row(item.optLong("id"), item.optString("name"),
                year != null ? year : subtitle, item.optBoolean("locked") ? "🔒" : "›")
                .withIcon(R.drawable.ic_history);
    }
}
