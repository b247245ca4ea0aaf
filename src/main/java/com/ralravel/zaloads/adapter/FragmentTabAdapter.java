/*
 * Pages through a fixed list of fragments given at construction, using the state-saving pager base
 * class. When the pager destroys a page, the fragment is also removed from its own FragmentManager
 * in a separate committed transaction.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;
    private Context context;

    public FragmentTabAdapter(Context context, List<Fragment> fragments, android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.fragments = new ArrayList();
        this.titles = new ArrayList();
        this.context = null;

        this.context = context;
        this.fragments.clear();
        // The list is copied, so later changes to the caller's list do not reach the pager.
        this.fragments.addAll(fragments);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object fragment) {
        super.destroyItem(container, position, fragment);
        if (position <= this.getCount()) {
            android.support.v4.app.FragmentManager manager = ((android.support.v4.app.Fragment)fragment).getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove((Fragment)fragment);
            transaction.commit();
        }
    }

    @Override
    public int getCount() {
        return this.fragments != null ? this.fragments.size() : 0;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        if (this.fragments != null && position >= 0 && position < this.fragments.size()) {
            return this.fragments.get(position);
        }

        // Positions outside the list throw IllegalAccessError instead of returning null.
        throw new IllegalAccessError("Get pager item error");
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns null for any position that has no title.
        return position >= 0 && position < this.titles.size() ? this.titles.get(position) : null;
    }
}
