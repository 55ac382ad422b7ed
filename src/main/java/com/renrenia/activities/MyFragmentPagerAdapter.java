package com.renrenia.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the agenda section, one event list per childCat (the FAVORITOS label, the All label or
 * an agenda category id).
 */
public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<String> childCats;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<String> childCats) {
		super(fm);
		// The caller's list is kept by reference, so FragmentVPAgendas clearing and refilling it
		// changes the pages seen by getCount.
		this.childCats = childCats;
	}

	@Override
	public Fragment getItem(int position) {
		// Pages are built on demand; their childCat travels in the arguments, so a restored page
		// keeps it.
		return FragmentVPAgendas.ListAgendas.newInstance(childCats.get(position));
	}

	@Override
	public int getCount() {
		return childCats.size();
	}

	// Every page is rebuilt on notifyDataSetChanged, so its list is read again (a favourite
	// added or removed shows at once).
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
