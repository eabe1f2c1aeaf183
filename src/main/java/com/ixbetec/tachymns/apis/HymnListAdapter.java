/*
 * Backs a RecyclerView list of hymns in which each row shows one field, chosen by the display-mode
 * code, and lets a search term narrow the list. allHymns holds the full list and visibleHymns
 * holds what is shown. The count, binding and getItem all read visibleHymns, so every position
 * refers to the filtered list. getFilter builds a Filter whose background step matches the term
 * against the displayed field. When searchInBody is set, it also matches against the hymn body
 * with its HTML stripped. Row clicks report the adapter position to the listener given at
 * construction.
 */
package com.ixbetec.tachymns.apis;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.R;

import java.util.ArrayList;
import java.util.List;

public class HymnListAdapter extends RecyclerView.Adapter<HymnListAdapter.HymnViewHolder> implements Filterable {
    // Display modes: 101 = number, 102 = first line, 103 = chorus
    private int displayMode;
    private List<HymnItem> allHymns;
    private boolean searchInBody;
    private HymnViewHolder.OnItemClickListener listener;
    private List<HymnItem> visibleHymns;

    public HymnListAdapter(List<HymnItem> hymnList, HymnViewHolder.OnItemClickListener listener, int displayMode, boolean searchAlsoInBody) {
        this.allHymns = hymnList;
        // Both fields start as the same list, so until a filter runs the visible list is the full
        // list.
        this.visibleHymns = hymnList;
        this.listener = listener;
        this.displayMode = displayMode;
        this.searchInBody = searchAlsoInBody;
    }

    @Override
    public int getItemCount() {
        int count;
        // A null visible list throws here and is reported as zero rows.
        try {
            count = this.visibleHymns.size();
        } catch (Exception ex) {
            count = 0;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(HymnViewHolder holder, int position) {
        if (getItemCount() > 0) {
            HymnItem currentHymn = this.visibleHymns.get(position);
            // A mode other than the three codes sets no text, so a recycled row keeps whatever it
            // showed before.
            if (this.displayMode == 102)
                holder.titleView.setText(currentHymn.getFirstLine());
            else if (this.displayMode == 103)
                holder.titleView.setText(currentHymn.getChorus());
            else if (this.displayMode == 101)
                holder.titleView.setText(currentHymn.getNumber());
        }
    }

    @Override
    public HymnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // With no rows, the placeholder layout is inflated instead of the hymn card.
        if (getItemCount() > 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hymn_card_view, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dummy_view, parent, false);
        return new HymnViewHolder(view, listener);
    }

    public void setSearchInBody(boolean searchInBody) {
        this.searchInBody = searchInBody;
    }

    /**
     * The position indexes the visible, filtered list, which matches the position the click
     * listener reports.
     */
    public HymnItem getItem(int position) {
        return this.visibleHymns.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence searchTerm) {
                String usedTerm = searchTerm.toString();
                // This runs on a worker thread: the matches go to publishResults, which alone
                // replaces visibleHymns on the UI thread.
                List<HymnItem> matches;
                // An empty term restores the full list itself, not a copy.
                if (usedTerm.isEmpty()) matches = allHymns;
                else {
                    List<HymnItem> filtered = new ArrayList<>();
                    // With a mode code outside the three, this stays empty and never matches a
                    // non-empty term, so only a body match can add a hymn. Matching ignores case
                    // by lowering both sides; for example, the term "Grace" matches the first line
                    // "Amazing grace".
                    String searchedField = "";
                    for (HymnItem selectedHymn : allHymns) {
                        if (displayMode == 102)
                            searchedField = selectedHymn.getFirstLine();
                        else if (displayMode == 103)
                            searchedField = selectedHymn.getChorus();
                        else if (displayMode == 101)
                            searchedField = selectedHymn.getNumber();
                        boolean found = searchedField.toLowerCase().contains(usedTerm.toLowerCase());
                        if (searchInBody) {
                            // Html.fromHtml strips markup, so "<b>gr</b>ace" in a stored body
                            // still matches "grace". The body is parsed only when the displayed
                            // field did not already match.
                            if (found || Html.fromHtml(selectedHymn.getBody(), null, null).toString().toLowerCase().contains(usedTerm.toLowerCase())) {
                                filtered.add(selectedHymn);
                            }
                        } else if (found) {
                            filtered.add(selectedHymn);
                        }
                    }
                    matches = filtered;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleHymns = (ArrayList) filterResults.values;
                // No per-item changes are computed, so every row is redrawn.
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Holds a row's single title text and forwards taps on the whole row to the listener.
     */
    public static class HymnViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        private OnItemClickListener listener;

        private HymnViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            titleView = this.itemView.findViewById(R.id.TitleView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition gives the row's place in the current visible list, or
                // RecyclerView.NO_POSITION (-1) when the row has no adapter position, such as
                // while a data change is pending.
                listener.onItemClick(getAdapterPosition());
            }
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }
    }
}
