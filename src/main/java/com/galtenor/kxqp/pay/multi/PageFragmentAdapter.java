/*
 * Serves a replaceable list of fragments to a ViewPager. setFragments removes the old fragments
 * from the FragmentManager and runs that removal at once, then swaps in the new list. Because
 * getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the pager drop and
 * re-create every page from the new list.
 */
package com.galtenor.kxqp.pay.multi;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class PageFragmentAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private List<Fragment> fragments;

    public PageFragmentAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.fragmentManager = fm;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The modulo wraps any position past the end back into the list. An empty list throws an
        // ArithmeticException here.
        return fragments.get(position % fragments.size());
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Log.d("PageFragmentAdapter", "instantiateItem: position=" + position);
        return super.instantiateItem(container, position);
    }

    public void setFragments(List<Fragment> newFragments){
        if (fragments != null){
            // Removing the old fragments and executing the transaction right away clears the
            // fragments the base adapter reuses, so the next getItem calls build pages from the
            // new list.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments){
                transaction.remove(f);
            }
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        this.fragments = newFragments;
        notifyDataSetChanged();
    }
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
