package com.melranex.places.assist;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another in a single RecyclerView. View types pass through
 * unchanged, so each sub adapter must use its own global types. Holders come from the factory and
 * are then set up by the sub adapter that owns their view type.
 */
public class MergeRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IDestroyer {
    private final IViewHolderFactory mFactory;
    private final List<RecyclerView.Adapter> mAdapters = new ArrayList<>();
    private final List<SubAdapterObserver> mObservers = new ArrayList<>();
    /**
     * The sub adapter that last reported each view type, filled in getItemViewType.
     */
    private final SparseArray<RecyclerView.Adapter> mTypeOwners = new SparseArray<>();

    public MergeRecycleAdapter(IViewHolderFactory factory) {
        mFactory = factory;
    }

    public void addAdapter(RecyclerView.Adapter adapter) {
        int start = getItemCount();
        add(mAdapters.size(), adapter);
        notifyItemRangeInserted(start, adapter.getItemCount());
    }

    public void addAdapterToTop(RecyclerView.Adapter adapter) {
        add(0, adapter);
        notifyItemRangeInserted(0, adapter.getItemCount());
    }

    private void add(int index, RecyclerView.Adapter adapter) {
        SubAdapterObserver observer = new SubAdapterObserver(adapter);
        adapter.registerAdapterDataObserver(observer);
        mAdapters.add(index, adapter);
        mObservers.add(observer);
    }

    /**
     * Number of rows of the adapters placed before the given one.
     */
    private int getOffset(RecyclerView.Adapter adapter) {
        int offset = 0;
        for (RecyclerView.Adapter a : mAdapters) {
            if (a == adapter) {
                break;
            }
            offset += a.getItemCount();
        }
        return offset;
    }

    /**
     * Turns position into the position inside its sub adapter; returns that adapter.
     */
    private RecyclerView.Adapter findAdapter(int position, int[] localPosition) {
        for (RecyclerView.Adapter a : mAdapters) {
            int count = a.getItemCount();
            if (position < count) {
                localPosition[0] = position;
                return a;
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("no adapter at " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        RecyclerView.Adapter adapter = findAdapter(position, local);
        int viewType = adapter.getItemViewType(local[0]);
        mTypeOwners.put(viewType, adapter);
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = mFactory.onCreateViewHolder(parent, viewType);
        RecyclerView.Adapter owner = mTypeOwners.get(viewType);
        if (owner instanceof RecyclerAdapter) {
            ((RecyclerAdapter) owner).onNewViewHolder(holder);
        } else if (owner instanceof SingleItemAdapter) {
            ((SingleItemAdapter) owner).onNewViewHolder(holder);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] local = new int[1];
        findAdapter(position, local).onBindViewHolder(holder, local[0]);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter a : mAdapters) {
            count += a.getItemCount();
        }
        return count;
    }

    @Override
    public void destroy() {
        for (SubAdapterObserver observer : mObservers) {
            observer.adapter.unregisterAdapterDataObserver(observer);
            if (observer.adapter instanceof IDestroyer) {
                ((IDestroyer) observer.adapter).destroy();
            }
        }
        mObservers.clear();
        mAdapters.clear();
        mTypeOwners.clear();
    }

    /**
     * Repeats a sub adapter's changes on this adapter, moved by that adapter's offset.
     */
    private class SubAdapterObserver extends RecyclerView.AdapterDataObserver {
        final RecyclerView.Adapter adapter;

        SubAdapterObserver(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(getOffset(adapter) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(getOffset(adapter) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(getOffset(adapter) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            int offset = getOffset(adapter);
            notifyItemMoved(offset + fromPosition, offset + toPosition);
        }
    }

    public interface IViewHolderFactory {
        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
    }
}
