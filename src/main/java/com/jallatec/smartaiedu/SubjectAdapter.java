/*
 * RecyclerView adapter that lists RowAdapter.Row subjects, each as a colored tile holding the
 * title's first character beside the title and subtitle. setSubjects replaces the whole list and,
 * while an adapter is attached, replays the recycler's layout animation. The recycler reference is
 * held only between attach and detach. Taps are forwarded with the tapped row to the OnRowClick
 * given at construction.
 */
package com.jallatec.smartaiedu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.Holder> {

    private final List<RowAdapter.Row> subjects = new ArrayList<>();
    private final RowAdapter.OnRowClick listener;
    /**
     * Set on attach and cleared on detach, so setSubjects only schedules an animation on a
     * recycler currently showing this adapter.
     */
    private RecyclerView recycler;

    public SubjectAdapter(RowAdapter.OnRowClick listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        recycler = recyclerView;
        Motion.popItems(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recycler = null;
    }

    public void setSubjects(List<RowAdapter.Row> newSubjects) {
        // Rows are copied into the adapter's own list, so later changes to the caller's list don't
        // show until setSubjects is called again.
        subjects.clear();
        subjects.addAll(newSubjects);
        // Full refresh rather than item diffs; scheduleLayoutAnimation then makes the whole list
        // animate in again.
        notifyDataSetChanged();
        if (recycler != null) recycler.scheduleLayoutAnimation();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subject, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RowAdapter.Row subject = subjects.get(position);

        // Trimmed only for the tile letter; the title view below shows the untrimmed text.
        String title = subject.title.trim();
        // offsetByCodePoints(0, 1) is the end index of the first code point, so a title starting
        // with a surrogate pair (such as an emoji) keeps both halves. A blank title gives an empty
        // tile.
        holder.tile.setText(title.isEmpty() ? "" :
                title.substring(0, title.offsetByCodePoints(0, 1)).toUpperCase());
        // The tile color depends on the position and cycles through Tile's six color pairs, so
        // positions 0 and 6 share a color.
        holder.tile.setBackground(Tile.background(holder.tile.getContext(), position, 48));
        holder.title.setText(subject.title);
        holder.subtitle.setText(subject.subtitle);
        // The lambda captures this row; rebinding a reused holder replaces the listener with one
        // for the new row.
        holder.itemView.setOnClickListener(view -> listener.onClick(subject));
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tile, title, subtitle;

        Holder(@NonNull View view) {
            super(view);
            tile = view.findViewById(R.id.textTile);
            title = view.findViewById(R.id.textTitle);
            subtitle = view.findViewById(R.id.textSubtitle);
        }
    }
}
