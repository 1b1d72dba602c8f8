package com.melranex.places.assist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One row of a fixed view type, shown while enabled. It lives inside a MergeRecycleAdapter, which
 * creates the holder; the optional IViewBinder sets it up and binds it.
 */
public class SingleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IEnabler {
    protected final Context mContext;
    private boolean mEnabled;
    private final long mItemId;
    private final int mViewType;
    private IViewBinder mViewBinder;
    private RecyclerView.ViewHolder mViewHolder;

    public SingleItemAdapter(Context context, boolean enabled, int itemId, int viewType) {
        mContext = context;
        mEnabled = enabled;
        mItemId = itemId;
        mViewType = viewType;
    }

    public void setViewBinder(IViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * Adds or removes the row, notifying only when the state changes.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (enabled) {
            notifyItemInserted(0);
        } else {
            notifyItemRemoved(0);
        }
    }

    /**
     * The holder created for this row, or null before the row was first shown.
     */
    public RecyclerView.ViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new IllegalStateException("holders are created by MergeRecycleAdapter");
    }

    /**
     * Called by MergeRecycleAdapter once the holder for this row is created.
     */
    @SuppressWarnings("unchecked")
    void onNewViewHolder(RecyclerView.ViewHolder holder) {
        mViewHolder = holder;
        if (mViewBinder != null) {
            mViewBinder.onNewViewHolder(0, holder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mViewHolder = holder;
        if (mViewBinder != null) {
            mViewBinder.onBindViewHolder(position, holder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType;
    }

    @Override
    public long getItemId(int position) {
        return mItemId;
    }

    @Override
    public int getItemCount() {
        return mEnabled ? 1 : 0;
    }

    public interface IViewBinder<VH extends RecyclerView.ViewHolder> {
        void onNewViewHolder(int position, VH holder);

        void onBindViewHolder(int position, VH holder);
    }
}
