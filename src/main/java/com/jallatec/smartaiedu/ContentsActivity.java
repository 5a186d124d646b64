/*
 * Shows the items of one chapter and sends a tap to the viewer for that item's type. load runs
 * from onResume, so the list is fetched on first display and again each time the screen returns.
 * It keeps each raw JSON item in contents by id, so open can read the type, the locked flag and
 * the YouTube id later. When the question-count extra is positive, a synthetic practice row with
 * id -1 is appended. open routes the practice row to PracticeActivity, locked items to the
 * subscription screen, and everything else to the PDF, video or lesson screen.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentsActivity extends AppCompatActivity {

    public static final String EXTRA_CHAPTER_ID = "chapter_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_QUESTION_COUNT = "question_count";

    /**
     * Marks the appended practice row; open checks for it before looking the id up in contents.
     */
    private static final long PRACTICE_ROW_ID = -1;

    private SwipeRefreshLayout swipeRefresh;
    private TextView textEmpty;
    private RowAdapter adapter;
    /**
     * Raw item JSON by id, cleared and rebuilt on every successful load.
     */
    private final Map<Long, JSONObject> contents = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        swipeRefresh = findViewById(R.id.swipeRefresh);
        textEmpty = findViewById(R.id.textEmpty);
        adapter = new RowAdapter(this::open, R.drawable.ic_article);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // No load call here, because onResume always follows onCreate and performs the first
        // fetch.
        swipeRefresh.setOnRefreshListener(this::load);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume means lock flags are current again after returning from, for
        // example, the subscription screen.
        load();
    }

    private void load() {
        swipeRefresh.setRefreshing(true);
        long chapterId = getIntent().getLongExtra(EXTRA_CHAPTER_ID, 0);
        Api.get(this, "contents.php?chapter_id=" + chapterId, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                contents.clear();
                List<RowAdapter.Row> rows = new ArrayList<>();
                JSONArray data = response.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    // With duplicate ids, the later item replaces the earlier one in the map,
                    // while both rows stay in the list.
                    contents.put(item.optLong("id"), item);
                    rows.add(new RowAdapter.Row(
                            item.optLong("id"),
                            item.optString("title"),
                            typeLabel(item.optString("type")),
                            item.optBoolean("locked") ? "🔒" : "›")
                            .withIcon(typeIcon(item.optString("type"))));
                }
                // The chapter's practice questions are one more row at the end.
                int questionCount = getIntent().getIntExtra(EXTRA_QUESTION_COUNT, 0);
                // The count comes from the launch intent, so reloads never change it; zero or a
                // missing extra adds no practice row.
                if (questionCount > 0) {
                    rows.add(new RowAdapter.Row(PRACTICE_ROW_ID,
                            getString(R.string.title_practice),
                            questionCount + " টি প্রশ্ন", "›")
                            .withIcon(R.drawable.ic_exam));
                }
                adapter.setRows(rows);
                textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(ContentsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** One icon per content type. */
    private static int typeIcon(String type) {
        // Any type other than video or pdf, including an empty string, falls back to the article
        // icon. This is the same fallback typeLabel and open use.
        switch (type) {
            case "video": return R.drawable.ic_play;
            case "pdf":   return R.drawable.ic_pdf;
            default:      return R.drawable.ic_article;
        }
    }

    /**
     * Maps the content type to the row's subtitle, with the lesson label as the fallback for
     * unknown types.
     */
    private static String typeLabel(String type) {
        switch (type) {
            case "pdf":
                return "PDF নোট";
            case "video":
                return "▶ ভিডিও ক্লাস";
            default:
                return "লেসন";
        }
    }

    private void open(RowAdapter.Row row) {
        if (row.id == PRACTICE_ROW_ID) {
            long chapterId = getIntent().getLongExtra(EXTRA_CHAPTER_ID, 0);
            startActivity(new Intent(this, PracticeActivity.class)
                    .putExtra("query", "chapter_id=" + chapterId)
                    .putExtra("title", getTitle().toString()));
            return;
        }
        JSONObject item = contents.get(row.id);
        // A tapped id that is not in the current map is ignored.
        if (item == null) return;
        // Locked items never reach a viewer; they go to the subscription flow instead.
        if (item.optBoolean("locked")) {
            SubscriptionActivity.openForLocked(this);
            return;
        }
        Class<?> target;
        switch (item.optString("type")) {
            case "pdf":
                target = PdfActivity.class;
                break;
            case "video":
                target = VideoActivity.class;
                break;
            default:
                target = LessonActivity.class;
                break;
        }
        // isNull is true for both a missing key and a JSON null, so the extra is then a real null
        // rather than a string produced by optString.
        startActivity(new Intent(this, target)
                .putExtra("content_id", row.id)
                .putExtra("title", row.title)
                .putExtra("youtube_id",
                        item.isNull("youtube_id") ? null : item.optString("youtube_id")));
    }
}
