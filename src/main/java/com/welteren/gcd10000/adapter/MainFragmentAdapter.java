/*
 * Gives the pager the listed fragments by position. The list is kept as passed, not copied, so its
 * order and size decide the pages.
 */
package com.welteren.gcd10000.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the given fragments, in list order.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments;

	public MainFragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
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
}
