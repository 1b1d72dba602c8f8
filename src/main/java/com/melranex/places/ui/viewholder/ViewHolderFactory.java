/*
 * Builds recycler view holders for a merged adapter from an integer view type. The tens part of
 * the type picks the holder class, and the last digit carries a sub type, which only the people
 * type reads. The type constants are multiples of ten, so the two parts never overlap.
 */
package com.melranex.places.ui.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melranex.places.assist.MergeRecycleAdapter;

public class ViewHolderFactory implements MergeRecycleAdapter.IViewHolderFactory {
    private final Context mContext;
    private LayoutInflater mInflater;

    public static final int VHT_PLACE = 7010;
    public static final int VHT_INTRO = 7020;
    public static final int VHT_SHOUTER = 7030;
    public static final int VHT_PEOPLE = 7040;

    public ViewHolderFactory(final Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // remove child type, supply it to the view holder
        int type = viewType / 10 * 10;
        int sub_type = viewType % 10;
        if (type == VHT_PLACE) {
            return new PlaceViewHolder(mInflater, parent);
        } else if (type == VHT_INTRO) {
            return new IntroHolder(mInflater, parent);
        } else if (type == VHT_SHOUTER) {
            return new ShouterViewHolder(mInflater, parent);
        } else if (type == VHT_PEOPLE) {
            // Sub type 1 passes CONFIGS.MAIL, and any other digit passes 3.
            return new ActionViewHolder(mInflater, parent, true, sub_type == 1 ? CONFIGS.MAIL : 3);
        } else {
            // An unknown tens value fails at once instead of handing the recycler a null holder.
            throw new IllegalArgumentException("undefined " + viewType);
        }
    }

    public interface CONFIGS {
        final int MAIL = 1;
        final int NONE = 0;
    }
}
