package com.melranex.places.assist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter whose holders come from a factory. onNewViewHolder sets up a holder once, when it is
 * created here or by a MergeRecycleAdapter that holds this adapter.
 */
public abstract class RecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements IDestroyer {
    protected final Context mContext;
    private MergeRecycleAdapter.IViewHolderFactory mFactory;

    public RecyclerAdapter(Context context, boolean hasStableIds) {
        mContext = context;
        setHasStableIds(hasStableIds);
    }

    public void setFactory(MergeRecycleAdapter.IViewHolderFactory factory) {
        mFactory = factory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder = (VH) mFactory.onCreateViewHolder(parent, viewType);
        onNewViewHolder(holder);
        return holder;
    }

    public void onNewViewHolder(VH holder) {

    }

    @Override
    public void destroy() {
        mFactory = null;
    }
}
