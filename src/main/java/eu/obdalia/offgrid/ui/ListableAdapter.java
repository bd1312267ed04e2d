/*
 * Feeds a RecyclerView with Listable items, inflating a normal or compact row layout and filling
 * each row's image, title, description and optional warning. The list is swapped wholesale through
 * setList, which triggers a full rebind, and until a list is set the adapter reports zero rows. A
 * row whose item reports an inactive message shows that message and ignores taps, while other rows
 * pass taps to the optional ListableListener. Items implementing ListableWithBitmap draw their
 * image from the current game round data in Db rather than from a drawable resource.
 */
package eu.obdalia.offgrid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.data.ListableWithBitmap;

import java.util.List;

public class ListableAdapter extends RecyclerView.Adapter<ListableAdapter.ViewHolder> {
    /**
     * Optional; when null, taps do nothing and titles become selectable text.
     */
    private ListableListener listener;
    private List<? extends Listable> mItems;
    private final LayoutInflater mInflater;
    /**
     * Set only by the three-argument constructor and read when rows are inflated, so it applies to
     * every row this adapter creates.
     */
    private boolean compact = false;

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView textView;
        private final TextView warningView;

        /**
         * Whether the title is selectable is fixed per holder from the listener at the time the
         * holder is created.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image);
            titleView = itemView.findViewById(R.id.item_title);
            // If no listener, the title is informative, and should then be selectable
            if (listener == null) {
                titleView.setTextIsSelectable(true);
            }
            textView = itemView.findViewById(R.id.item_text);
            warningView = itemView.findViewById(R.id.item_warning);
        }
    }

    public ListableAdapter(Context context, ListableListener listener) {
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public ListableAdapter(Context context, ListableListener listener, boolean compact) {
        this(context, listener);
        this.compact = compact;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (this.compact) {
            view = mInflater.inflate(R.layout.recyclerview_item_compact, viewGroup, false);
        } else {
            view = mInflater.inflate(R.layout.recyclerview_item, viewGroup, false);
        }
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no list set, getItemCount returns 0, so rows are normally bound only through the
        // branch below; the else branch shows a fallback icon.
        if (mItems != null) {
            final Listable item = mItems.get(position);
            if (item instanceof ListableWithBitmap withBitmap) {
                holder.imageView.setImageBitmap(withBitmap.getBitmap(Db.getInstance().getGameRoundData(), mInflater.getContext()));
            } else {
                holder.imageView.setImageResource(item.getImage());
            }
            holder.titleView.setText(item.getTitle());
            holder.textView.setText(item.getDescription());

            // A non-null inactive message marks the row disabled; the click listener is cleared
            // because a recycled holder may still carry the listener of an earlier enabled item.
            CharSequence message = item.getInactive();
            if (message != null) {
                holder.warningView.setText(message);
                holder.warningView.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(null);
            } else {
                // Holders are recycled, so warning visibility must be reset on every bind; GONE
                // keeps an enabled row from reserving space for the warning.
                holder.warningView.setVisibility(View.GONE);
                // The lambda captures the item bound here, so a tap reports that item; the
                // listener is null-checked again at tap time.
                holder.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.OnListableSelected(item);
                    }
                });
            }
        } else {
            holder.imageView.setImageResource(R.drawable.ic_unknown_black_24dp);
            holder.titleView.setText("Unknown");
            holder.titleView.setText("");
        }
    }

    /**
     * Keeps the given list reference; notifyDataSetChanged rebinds all rows, and later changes to
     * the same list object show only after another notify call.
     */
    public void setList(List<? extends Listable> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (mItems != null)
            return mItems.size();
        else return 0;
    }

    /**
     * Callback for taps on enabled rows only.
     */
    public interface ListableListener {
        public void OnListableSelected(Listable listable);
    }
}
