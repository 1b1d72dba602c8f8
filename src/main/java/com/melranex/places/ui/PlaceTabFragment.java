/*
 * Shows categories as swipeable tabs, one page per category, taking the list from the hosting
 * PlaceActivity, which the fragment casts to and so must host it. onViewCreated attaches a
 * FragmentStatePagerAdapter to the ViewPager and binds the TabLayout to it. A category change or a
 * granted location permission calls notifyDataSetChanged, which rebuilds every page, rebinds the
 * tabs and reattaches the long-press listeners. A long press on any tab opens the category
 * manager, and selecting a page recolours the tab indicator.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melranex.places.R;
import com.melranex.places.assist.ICategoryListener;
import com.melranex.places.model.Category;
import com.melranex.places.model.CategoryFactory;

import java.util.List;

public class PlaceTabFragment extends BaseFragment implements ICategoryListener {

    private List<Category> mCategories;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mCategories = ((PlaceActivity) getActivity()).getCategories();

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.container);
        // Keeps up to three pages on each side of the current one alive, so nearby swipes do not
        // recreate their fragments.
        mViewPager.setOffscreenPageLimit(3);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // The adapter also listens for page changes so it can recolour the indicator; the listener
        // is removed again in onDestroy.
        mViewPager.addOnPageChangeListener(mSectionsPagerAdapter);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mTabLayout.setupWithViewPager(mViewPager);

        setEditClick();
    }

    /**
     * Tab views are the children of the TabLayout's first child, a LinearLayout strip.
     * setupWithViewPager replaces those views, so notifyDataSetChanged calls this again to attach
     * the listener to the new ones.
     */
    private void setEditClick() {
        LinearLayout tabStrip = (LinearLayout) mTabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnLongClickListener(mTabLongClick);
        }
    }

    private View.OnLongClickListener mTabLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ((PlaceActivity) getActivity()).startCategoryManagerActivity();
            // Returning true consumes the long press, so it does not also act as a tab click.
            return true;
        }
    };

    @Override
    public void onDestroy() {
        mViewPager.removeOnPageChangeListener(mSectionsPagerAdapter);
        super.onDestroy();
    }

    @Override
    public void onCategoryChange(List<Category> categories) {
        // Replaces the list and then refreshes; because getItemPosition always returns
        // POSITION_NONE, every page is recreated from the new list.
        mCategories = categories;
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onLocationPermissionGranted() {
        // Same full page rebuild as a category change, so newly created pages start after the
        // permission has been granted.
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    private class SectionsPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Category c = getCategory(position);
            // The people category gets PeopleFragment; every other category gets a
            // PlaceFragment for its id.
            if (c.id == CategoryFactory.TYPE_PEOPLE) {
                fragment = PeopleFragment.newInstance();
            } else {
                fragment = PlaceFragment.newInstance(c.id, false, PlaceFragment.FILTER_NONE);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Also sizes the tab bar: more than four categories makes the tabs scrollable, four or
            // fewer makes them fixed, and one or none hides the bar. For example, 5 gives a
            // scrollable visible bar, and 1 gives a hidden bar.
            int count = mCategories == null ? 0 : mCategories.size();
            mTabLayout.setTabMode(count > 4 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            mTabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            return count;
        }

        /**
         * Any exception from the lookup, such as an index out of range or a null list, gives null
         * instead of being thrown.
         */
        Category getCategory(int position) {
            Category result = null;
            try {
                result = mCategories.get(position);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Category category = getCategory(position);
            return category.getDisplayName(mContext);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mTabLayout.setupWithViewPager(mViewPager);
            setEditClick();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Category category = getCategory(position);
            // colorRes is a colour resource id, resolved here to the colour used for the selected
            // tab's indicator.
            int color = getResources().getColor(category.colorRes);
            mTabLayout.setSelectedTabIndicatorColor(color);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * POSITION_NONE for every page makes notifyDataSetChanged destroy and rebuild all
         * fragments, so a reordered or replaced category list never shows a stale page.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
