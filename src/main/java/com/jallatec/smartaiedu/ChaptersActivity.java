/*
 * Lists the chapters of the subject id passed in the launching intent and opens the contents
 * screen for a tapped chapter. onCreate wires the list and pull-to-refresh, then load fetches the
 * chapters endpoint. Each successful response rebuilds the rows and records every chapter's
 * question count in questionCounts, which the click handler reads to pass the count on. Failures
 * stop the spinner and show the server message as a toast.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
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

public class ChaptersActivity extends AppCompatActivity {

    public static final String EXTRA_SUBJECT_ID = "subject_id";
    public static final String EXTRA_TITLE = "title";

    private SwipeRefreshLayout swipeRefresh;
    private TextView textEmpty;
    private RowAdapter adapter;
    /**
     * Question counts keyed by chapter id, written in onSuccess and read on click. Entries are
     * overwritten per id on each load, not cleared.
     */
    private final LongSparseArray<Integer> questionCounts = new LongSparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        swipeRefresh = findViewById(R.id.swipeRefresh);
        textEmpty = findViewById(R.id.textEmpty);
        // A tap passes the row's id and title plus its question count. The count defaults to 0
        // when that id was never loaded.
        adapter = new RowAdapter(row -> startActivity(new Intent(this, ContentsActivity.class)
                .putExtra(ContentsActivity.EXTRA_CHAPTER_ID, row.id)
                .putExtra(ContentsActivity.EXTRA_QUESTION_COUNT,
                        questionCounts.get(row.id, 0).intValue())
                .putExtra(ContentsActivity.EXTRA_TITLE, row.title)), R.drawable.ic_book);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::load);
        // First fetch happens here once; later fetches come only from the swipe gesture.
        load();
    }

    private void load() {
        swipeRefresh.setRefreshing(true);
        // A missing extra makes the query ask for subject id 0.
        long subjectId = getIntent().getLongExtra(EXTRA_SUBJECT_ID, 0);
        Api.get(this, "chapters.php?subject_id=" + subjectId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                List<RowAdapter.Row> rows = new ArrayList<>();
                JSONArray data = response.optJSONArray("data");
                // Testing data for null in the loop condition turns a response without a "data"
                // array into zero rows, which shows the empty text.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    // Rows are numbered by list position (i + 1), not by chapter id, so the third
                    // item is labelled 3 whatever its id.
                    questionCounts.put(item.optLong("id"), item.optInt("question_count"));
                    rows.add(new RowAdapter.Row(
                            item.optLong("id"),
                            "\u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc " + (i + 1) + ": " + item.optString("name"),
                            item.optInt("content_count") + " টি লেসন/ভিডিও/নোট"
                                    + " • " + item.optInt("question_count") + " টি প্রশ্ন",
                            "›"));
                }
                adapter.setRows(rows);
                textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(ChaptersActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
