/*
 * Adapts a list of fragments owned by the caller to a ViewPager: position i returns element i, and
 * the page count is the list's size. The list is held by reference, not copied.
 */
package com.zenvetia.viatalkbt.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvetia.viatalkbt.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * Pager adapter over a list of page fragments (Global.mFragmentList: the voice page, then the
 * keyboard page). The pages stay attached while the pager lives.
 */
public class PPFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> mFragmentList;

    public PPFragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragmentList) {
        super(fm);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from the list.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
