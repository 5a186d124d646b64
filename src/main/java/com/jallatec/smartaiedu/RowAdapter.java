package com.jallatec.smartaiedu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared adapter for id/title/subtitle/badge rows.
 *
 * <p>Each row may show a leading icon tile, either the adapter's default icon
 * or a per-row one set via {@link Row#withIcon(int)}. Items "pop" in on both
 * attach and refresh.
 */
public class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {

    /** Icon tile edge (dp). */
    private static final int ICON_SIZE_DP = 44;

    /** One displayable row. {@link #subtitle} and {@link #badge} may be null. */
    public static class Row {

        public final long id;
        public final String title;
        public final String subtitle;       // may contain "\n"
        public final String badge;

        /** Icon override; 0 = use the adapter's default icon. */
        public int icon;

        public Row(long id, String title, String subtitle, String badge) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.badge = badge;
        }

        /** Per-row icon override. Returns this for a builder-ish style. */
        public Row withIcon(int drawableRes) {
            // Mutates and returns this row, so it can be chained right after the constructor.
            this.icon = drawableRes;
            return this;
        }
    }

    /** Invoked when a row is tapped. */
    public interface OnRowClick {

        void onClick(Row row);
    }

    private final List<Row> rows = new ArrayList<>();
    private final OnRowClick listener;
    private final int defaultIcon;          // 0 = no icon tile unless a row has one
    /**
     * Held only while attached; setRows skips the animation when this is null.
     */
    private RecyclerView recycler;

    /**
     * @param listener    tap handler, or null for non-clickable rows
     * @param defaultIcon drawable used when a row sets no icon; 0 for none.
     *                    The tile is hidden entirely when no icon resolves.
     */
    public RowAdapter(OnRowClick listener, int defaultIcon) {
        this.listener = listener;
        this.defaultIcon = defaultIcon;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        recycler = view;
        // setRows replays this entrance by scheduling a layout animation on the same RecyclerView.
        Motion.popItems(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        recycler = null;
    }

    /** Swap in a new set of rows and re-run the attach animation. */
    public void setRows(List<Row> replacements) {
        rows.clear();
        // The rows are copied, so later changes to the caller's list do not reach the adapter.
        rows.addAll(replacements);
        // Every row is treated as changed and rebound, which fits a full swap.
        notifyDataSetChanged();
        if (recycler != null) {
            recycler.scheduleLayoutAnimation();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Row row = rows.get(position);

        // The tile renders only when an icon resolves — a row override, else
        // the adapter default.
        int icon = row.icon != 0 ? row.icon : defaultIcon;
        // Visibility is set on every bind because holders are recycled; skipping it would let an
        // icon-less row keep a previous row's tile.
        holder.icon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
        if (icon != 0) {
            // The background is rebuilt on each bind from the resolved icon and the row position.
            holder.icon.setBackground(Tile.icon(holder.icon.getContext(),
                    icon, position, ICON_SIZE_DP));
        }

        holder.title.setText(row.title);
        setTextOrHide(holder.subtitle, row.subtitle);
        setTextOrHide(holder.badge, row.badge);

        // Both clickability and listener are reset each bind, so a recycled holder never keeps a
        // stale tap handler.
        holder.itemView.setOnClickListener(listener == null ? null : v -> listener.onClick(row));
        holder.itemView.setClickable(listener != null);
    }

    private static void setTextOrHide(TextView view, String value) {
        // Null or empty hides the view; the text is still set so a recycled view drops its old
        // text.
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        view.setText(value);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class Holder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView badge;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageIcon);
            title = itemView.findViewById(R.id.textTitle);
            subtitle = itemView.findViewById(R.id.textSubtitle);
            badge = itemView.findViewById(R.id.textBadge);
        }
    }
}
