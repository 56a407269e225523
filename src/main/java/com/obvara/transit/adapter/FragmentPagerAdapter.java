/*
 * Hands a ViewPager a fixed list of BaseFragment pages by position through androidx's
 * FragmentPagerAdapter. Page count, pages and titles all come from the same list, so its order is
 * the tab order.
 */
package com.obvara.transit.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obvara.transit.fragment.BaseFragment;

import java.util.List;

/**
 * Pages through the given fragments; each page is titled by its fragment's name.
 */
public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Held as given.
     */
    private final List<BaseFragment> fragments;

    public FragmentPagerAdapter(Context context, FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each title is read from the fragment's getName at the moment the pager asks for it.
        return fragments.get(position).getName();
    }
}
