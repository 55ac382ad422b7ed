package com.renrenia.activities;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renrenia.objects.Agenda;

import java.util.ArrayList;

/**
 * Pager of agenda descriptions, one ActivityAgenda page per event. The context and the id of the
 * event to open on are not needed here: AgendaFragmentActivity picks the page itself.
 */
public class ViewPagerAdapterAgenda extends FragmentStatePagerAdapter {

	private ArrayList<Agenda> arrayAgendas;

	public ViewPagerAdapterAgenda(FragmentManager fm, ArrayList<Agenda> list, Context context, int panelId) {
		super(fm);
		// The list is kept by reference, not copied.
		arrayAgendas = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A 1-based page number and the total go with each page: the third of 10 events gets 3 and
		// 10.
		return ActivityAgenda.newInstance(arrayAgendas.get(position).id, position + 1, arrayAgendas.size());
	}

	@Override
	public int getCount() {
		return arrayAgendas.size();
	}
}
