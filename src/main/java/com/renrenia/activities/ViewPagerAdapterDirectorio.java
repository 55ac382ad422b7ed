package com.renrenia.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renrenia.objects.Directorio;

import java.util.ArrayList;

/**
 * Pager of directorio descriptions, one ActivityDirectorio page per entry.
 */
public class ViewPagerAdapterDirectorio extends FragmentStatePagerAdapter {

	private ArrayList<Directorio> arrayDirectorios;

	public ViewPagerAdapterDirectorio(FragmentManager fm, ArrayList<Directorio> list) {
		super(fm);
		// The list is kept by reference, not copied.
		arrayDirectorios = list;
	}

	@Override
	public Fragment getItem(int position) {
		Directorio d = arrayDirectorios.get(position);
		// A 1-based page number and the total go with each page: the first of 5 entries gets 1 and
		// 5.
		return ActivityDirectorio.newInstance(d.idDirectorio, d.parentSlug, position + 1, arrayDirectorios.size());
	}

	@Override
	public int getCount() {
		return arrayDirectorios.size();
	}

	// Every page is rebuilt on notifyDataSetChanged, so the distances are worked out again.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
