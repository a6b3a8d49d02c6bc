/*
 * FragmentPagerAdapter backed by two parallel lists, where a title and a fragment added together
 * share one index. addFragment must be called for every tab before the adapter is set on a
 * ViewPager, since getCount reads the titles list.
 */
package com.dorsanor.app.btexplorer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

class TabPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int pos) {
		// Returns the stored instance, so the pager reuses these fragments rather than creating
		// new ones.
		return fragments.get(pos);
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		return titles.get(pos);
	}

	public void addFragment(String title, Fragment fragment) {
		titles.add(title);
		fragments.add(fragment);
	}
}
