/*
 * Shows either the student's past exam results or the points leaderboard in one list, chosen by a
 * boolean intent extra. onCreate fixes the mode, builds a RowAdapter with non-clickable rows, and
 * calls load, which pull-to-refresh also calls. load fetches the matching endpoint, converts each
 * "data" element into a row with toRow, and swaps the rows in, showing the empty text when none
 * arrive.
 */
package com.jallatec.smartaiedu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two read-only lists that share one layout: the student's own past exams
 * (results.php) and the points ranking (leaderboard.php).
 *
 * <p>The mode comes in as an extra — one class, one adapter, no duplicated
 * network code.
 */
public class ScoresActivity extends AppCompatActivity {

    /** True shows the leaderboard; false shows past-exam results. */
    public static final String EXTRA_LEADERBOARD = "leaderboard";

    /**
     * Read once in onCreate; it picks the endpoint, title, default icon and row format for the
     * life of the activity.
     */
    private boolean leaderboard;

    private SwipeRefreshLayout swipeRefresh;
    private TextView textEmpty;
    private RowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list);

        leaderboard = getIntent().getBooleanExtra(EXTRA_LEADERBOARD, false);
        setTitle(leaderboard ? R.string.action_leaderboard : R.string.action_results);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        textEmpty = findViewById(R.id.textEmpty);

        // A null listener leaves every row non-clickable; only the default icon differs between
        // the two modes.
        adapter = new RowAdapter(null, leaderboard ? R.drawable.ic_trophy : R.drawable.ic_history);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        // Also set on the very first load, so the spinner shows before any pull-to-refresh.
        swipeRefresh.setRefreshing(true);
        Api.get(this, leaderboard ? "leaderboard.php" : "results.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                swipeRefresh.setRefreshing(false);

                List<RowAdapter.Row> rows = new ArrayList<>();
                JSONArray data = json.optJSONArray("data");
                // The null check in the loop condition turns a missing "data" array into an empty
                // list, which then shows the empty text.
                for (int i = 0; data != null && i < data.length(); i++) {
                    rows.add(toRow(data.optJSONObject(i), i));
                }
                adapter.setRows(rows);
                textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                // Only a successful reply touches the list, so after an error the rows already
                // shown stay in place.
                swipeRefresh.setRefreshing(false);
                Toast.makeText(ScoresActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private RowAdapter.Row toRow(JSONObject o, int position) {
        long id = o.optLong("id");
        if (leaderboard) {
            // The rank is the 1-based position in the returned array, so ordering comes from the
            // response; the third element gets "3. ".
            String title = (position + 1) + ". " + o.optString("name")
                    + (o.optBoolean("is_me") ? " (আপনি)" : "");
            return new RowAdapter.Row(id, title, null, o.optInt("points") + " পয়েন্ট");
        }
        String subtitle = "সঠিক " + o.optInt("correct")
                + " • ভুল " + o.optInt("wrong")
                + " • " + (o.optInt("passed") == 1 ? "পাস" : "ফেল")
                + "\n" + o.optString("created_at");
        String badge = ExamActivity.formatScore(o.optDouble("score")) + " / " + o.optInt("total");
        return new RowAdapter.Row(id, o.optString("title"), subtitle, badge);
    }
}
