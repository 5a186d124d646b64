/*
 * Home tab: shows the user's cached name, level and points from Session, then fetches home.php to
 * refresh them and fill the access badge, notices, subject grid and stats. load() saves the
 * returned user into Session before showUser() reads it back, so Session is the shared state
 * between them. Tapping a subject opens its chapters, and tapping the profile card opens plans. It
 * reloads on resume, on swipe and when the tab is shown again.
 */
package com.jallatec.smartaiedu;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private TextView textGreeting, textLevel, textAccess, textBadge, textLevelDetails;
    private TextView statSubjects, statChapters, statPoints;
    private View accessStrip;
    private View avatar;
    private SwipeRefreshLayout swipeRefresh;
    private SubjectAdapter adapter;
    private LinearLayout noticeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        textGreeting = view.findViewById(R.id.textGreeting);
        textLevel = view.findViewById(R.id.textLevel);
        textAccess = view.findViewById(R.id.textAccess);
        textBadge = view.findViewById(R.id.textBadge);
        accessStrip = view.findViewById(R.id.accessStrip);
        avatar = view.findViewById(R.id.avatar);
        textLevelDetails = view.findViewById(R.id.textLevelDetails);
        statSubjects = view.findViewById(R.id.statSubjects);
        statChapters = view.findViewById(R.id.statChapters);
        statPoints = view.findViewById(R.id.statPoints);
        // Tapping the profile card opens plans
        view.findViewById(R.id.cardUser).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SubscriptionActivity.class)));
        noticeContainer = view.findViewById(R.id.noticeContainer);

        // The subject's id and name go to ChaptersActivity.
        adapter = new SubjectAdapter(row ->
                startActivity(new Intent(requireContext(), ChaptersActivity.class)
                        .putExtra("subject_id", row.id)
                        .putExtra("title", row.title)));
        RecyclerView recycler = view.findViewById(R.id.recycler);
        // Subjects are laid out two per row.
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        recycler.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::load);
        // Cached Session values show at once, before the network result arrives.
        showUser();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while hidden; onHiddenChanged loads when the tab is shown.
        if (!isHidden()) load();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Session values are re-read each time the tab is shown, not only after a fetch.
            showUser();
            load();
        }
    }

    /**
     * The header is shown only when MainActivity is the host.
     */
    private void showUser() {
        Avatar.bind(avatar);
        textGreeting.setText(Session.name(requireContext()));
        textLevel.setText(Session.levelName(requireContext()));
        statPoints.setText(String.valueOf(Session.points(requireContext())));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHeader();
        }
    }

    private void load() {
        swipeRefresh.setRefreshing(true);
        Api.get(requireContext(), "home.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Ignore the result if the fragment is no longer attached.
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                JSONObject data = body.optJSONObject("data");
                // Without "data", only the spinner changes and earlier contents stay on screen.
                if (data == null) return;

                // Saved before showUser() so the greeting, level and points reflect this response.
                Session.saveUser(requireContext(), data.optJSONObject("user"));
                showUser();
                showAccess(data.optJSONObject("access"));
                showNotices(data.optJSONArray("notices"));

                List<RowAdapter.Row> rows = new ArrayList<>();
                JSONArray subjects = data.optJSONArray("subjects");
                // Chapters are summed across subjects, e.g. 12 and 8 give 20 for the chapter stat.
                int chapters = 0;
                for (int i = 0; subjects != null && i < subjects.length(); i++) {
                    JSONObject subject = subjects.optJSONObject(i);
                    chapters += subject.optInt("chapter_count");
                    rows.add(new RowAdapter.Row(subject.optLong("id"),
                            subject.optString("name"),
                            subject.optInt("chapter_count") + " টি অধ্যায়",
                            "›"));
                }
                adapter.setSubjects(rows);

                // optString gives "" for a missing field, which hides the details line.
                String details = data.optString("level_description");
                textLevelDetails.setText(details);
                textLevelDetails.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
                // The subject stat is the row count, so it matches what the grid shows.
                statSubjects.setText(String.valueOf(rows.size()));
                statChapters.setText(String.valueOf(chapters));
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
     * A null access object hides both the badge and the strip; otherwise paid gets the premium
     * label, trial only the trial label, and neither the free label with an upgrade prompt on the
     * strip.
     */
    private void showAccess(JSONObject access) {
        if (access == null) {
            textBadge.setVisibility(View.GONE);
            accessStrip.setVisibility(View.GONE);
            return;
        }
        boolean paid = access.optBoolean("paid");
        boolean trial = access.optBoolean("trial");
        textAccess.setText(paid || trial
                ? SubscriptionActivity.describe(access)
                : "প্রিমিয়াম নিন • সব অধ্যায় খুলে যাবে");
        accessStrip.setVisibility(View.VISIBLE);

        textBadge.setText(paid ? "প্রিমিয়াম" : trial ? "ফ্রি ট্রায়াল" : "ফ্রি");
        textBadge.setBackgroundResource(paid || trial
                ? R.drawable.bg_badge_premium : R.drawable.bg_badge_free);
        // Paid and trial users share the premium background and text colour; free users get the
        // muted colour.
        int badgeText = paid || trial ? R.color.on_badge : R.color.text_muted;
        int color = ContextCompat.getColor(requireContext(), badgeText);
        textBadge.setTextColor(color);
        // Tint the badge icon to match the text
        TextViewCompat.setCompoundDrawableTintList(
                textBadge, ColorStateList.valueOf(color));
        textBadge.setVisibility(View.VISIBLE);
    }

    private void showNotices(JSONArray notices) {
        // Cleared first so repeated loads replace notices instead of stacking them.
        noticeContainer.removeAllViews();
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            View view = getLayoutInflater().inflate(R.layout.item_notice, noticeContainer, false);
            ((TextView) view.findViewById(R.id.textTitle)).setText(notice.optString("title"));
            TextView body = view.findViewById(R.id.textBody);
            // A missing or null body becomes "", which hides the body view.
            String text = notice.isNull("body") ? "" : notice.optString("body");
            body.setText(text);
            body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            noticeContainer.addView(view);
        }
    }
}
