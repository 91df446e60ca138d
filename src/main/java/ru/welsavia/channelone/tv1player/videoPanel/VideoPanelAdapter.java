/*
 * Holds the current playlist, builds a plain white TextView in code for each row and binds the
 * item's video id as its text. The clickable flag and the callback are read when a click happens,
 * not when a row is bound, so changing either takes effect without rebinding.
 */
package ru.welsavia.channelone.tv1player.videoPanel;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.welsavia.channelone.tv1player.entities.PlayListItem;

/**
 * The live panel's preview list: one text item per playlist item. Clicks reach the Callback only
 * while the list is clickable (raised).
 */
public class VideoPanelAdapter extends RecyclerView.Adapter<VideoPanelAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Starts empty, so getItemCount is 0 before the first swapData.
     */
    private List<PlayListItem> mItems = new ArrayList<>();
    private Callback mCallback;
    private boolean mClickable;

    public VideoPanelAdapter(Context context) {
        mContext = context;
    }

    public void swapData(List<PlayListItem> items) {
        // The caller's list itself is kept, not a copy, and every row is redrawn.
        mItems = items;
        notifyDataSetChanged();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(mContext);
        view.setTextColor(Color.WHITE);
        // The padding is 24 raw pixels on each side, not dp.
        view.setPadding(24, 24, 24, 24);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlayListItem item = mItems.get(position);
        ((TextView) holder.itemView).setText(item.getmVideoId());
        // The item is captured for this row's listener, so a click reports the item bound to that
        // row.
        holder.itemView.setOnClickListener(view -> {
            // A click while the list is lowered, or before a callback is set, does nothing.
            if (mClickable && mCallback != null) mCallback.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface Callback {

        void onItemClick(PlayListItem item);

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(TextView itemView) {
            super(itemView);
        }
    }
}
