/*
 * Lays out a flat list of adapter positions in which subheaders sit among the items. There is one
 * subheader before item 0 and one after each item for which onPlaceSubheaderBetweenItems returns
 * true. The list is built lazily from getItemSize and kept until a full data-set change. Every
 * count, view type and bind goes through it to the subclass's item or subheader methods.
 */
package net.syrilio.callerid.ui.views.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that puts subheaders among its items: one before the first item and one wherever
 * onPlaceSubheaderBetweenItems says so. Adapter positions are mapped to item positions here.
 */
public abstract class SectionedRecyclerViewAdapter<S extends RecyclerView.ViewHolder, I extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are also the viewType passed on to the subclass's create methods.
     */
    private static final int TYPE_SUBHEADER = 1;
    private static final int TYPE_ITEM = 2;

    // For each adapter position: the item position, or -1 - (position of the next item) for a
    // subheader. Null until computed, and again after notifyDataSetChanged.
    private List<Integer> positions;

    public SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                positions = null;
            }
        });
    }

    /**
     * Returning true puts a subheader between item itemPosition and the next one.
     */
    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public abstract I onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract S onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(I holder, int itemPosition);

    /**
     * Receives the position of the item that follows the subheader.
     */
    public abstract void onBindSubheaderViewHolder(S holder, int nextItemPosition);

    public abstract int getItemSize();

    private List<Integer> positions() {
        if (positions == null) {
            positions = new ArrayList<>();
            int size = getItemSize();
            for (int i = 0; i < size; i++) {
                // Item 0 always gets a subheader. For example, with four items and true only for
                // item 1, the list is -1, 0, 1, -3, 2, 3, so adapter position 3 is the subheader
                // for item 2. With no items the list is empty.
                if (i == 0 || onPlaceSubheaderBetweenItems(i - 1)) {
                    positions.add(-1 - i);
                }
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public int getItemCount() {
        return positions().size();
    }

    @Override
    public int getItemViewType(int position) {
        return positions().get(position) < 0 ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SUBHEADER) {
            return onCreateSubheaderViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int item = positions().get(position);
        if (item < 0) {
            // Reverses the encoding: -3 gives -1 - (-3) = 2.
            onBindSubheaderViewHolder((S) holder, -1 - item);
        } else {
            onBindItemViewHolder((I) holder, item);
        }
    }
}
