/*
 * Builds the Go Fun pager from two parallel lists: childCats holds what each page lists and titles
 * holds its header, both indexed by page position. MyFragmentPagerAdapter turns each childCat into
 * a ListAgendas page, and every page change runs showPage to update the header and the stored
 * preferences. On resume the adapter is notified, which rebuilds the pages so each reads its
 * events again. The nested ListAgendas reaches this fragment's mAdapter through getParentFragment,
 * so the adapter has to exist before the pager attaches pages.
 */
package com.renrenia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.AgendaCategorias;
import com.bririnix.caminha.R;

import java.util.ArrayList;

/**
 * Go Fun: a pager of event lists, Favourites, All and each agenda category that has events. The
 * header and the map preferences follow the page shown: "slug" is "0" for Favourites, "1" for All
 * and the category id otherwise, as ShowLocationActivity reads it.
 */
public class FragmentVPAgendas extends Fragment {

	/**
	 * Read by each ListAgendas through getParentFragment; it is created in onActivityCreated
	 * before the pager is given it.
	 */
	MyFragmentPagerAdapter mAdapter;
	/**
	 * Same length and order as titles; entry i is what page i lists.
	 */
	private ArrayList<String> childCats = new ArrayList<String>();
	private ArrayList<String> titles = new ArrayList<String>();

	public static FragmentVPAgendas newInstance(int num) {
		FragmentVPAgendas f = new FragmentVPAgendas();

		Bundle args = new Bundle();
		args.putInt("state", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vp_agendas, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DBAdapter tb = new DBAdapter(getActivity().getApplicationContext());

		// Cleared first so a repeated call builds the lists anew instead of appending a second
		// set.
		childCats.clear();
		titles.clear();
		// The first two entries are the labels ListAgendas compares against, not category ids.
		childCats.add(getString(R.string.FAVORITOS));
		titles.add(getString(R.string.FAVORITOS));
		childCats.add(getString(R.string.All));
		titles.add(getString(R.string.All));
		ArrayList<AgendaCategorias> categorias = tb.getAgendaCategoriasWithAgendas();
		for (int i = 0; i < categorias.size(); i++) {
			// A category with id 7 gives childCat "7": its page asks
			// getAgendaPorAgendaCategoria("7") and showPage stores slug "7".
			childCats.add(String.valueOf(categorias.get(i).getIDAgenda_categorias()));
			titles.add(categorias.get(i).getName());
		}

		// The child fragment manager makes the pages children of this fragment, which
		// getParentFragment in ListAgendas relies on.
		mAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), childCats);

		ViewPager pager = (ViewPager) getView().findViewById(R.id.pagerAgendas);
		pager.setAdapter(mAdapter);
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		// opens on All
		pager.setCurrentItem(1);
		// Called directly so the header and preferences are set for the opening page.
		showPage(1);
	}

	/**
	 * Notifying drops and rebuilds every page, because MyFragmentPagerAdapter reports
	 * POSITION_NONE for each.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// a favourite may have changed in the description screen
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Position 0 stores slug "0", 1 stores "1", and position 3 with childCat "12" stores "12";
	 * parent always equals slug and name takes the page title.
	 */
	private void showPage(int position) {
		String slug;
		if (position == 0)
			slug = "0";
		else if (position == 1)
			slug = "1";
		else
			slug = childCats.get(position);

		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		pref.edit().putString("slug", slug).commit();
		pref.edit().putString("name", titles.get(position)).commit();
		pref.edit().putString("parent", slug).commit();
		pref.edit().putString("string", "agendas").commit();

		((CustomizedListViewsFrag) getActivity()).setCabecalho(titles.get(position));
	}

	/**
	 * One page: the events of childCat, read again each time the page is built.
	 */
	public static class ListAgendas extends ListFragment {

		public static ListAgendas newInstance(String childCat) {
			ListAgendas f = new ListAgendas();

			Bundle args = new Bundle();
			args.putString("childCat", childCat);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			String childCat = getArguments().getString("childCat");
			DBAdapter db = new DBAdapter(getActivity().getApplicationContext());

			// the same lists AgendaFragmentActivity pages through for this childCat
			ArrayList<Agenda> arrayAgendas;
			// The labels are matched exactly; any other value is taken as a category id.
			if (childCat.compareTo(getString(R.string.FAVORITOS)) == 0) {
				arrayAgendas = db.getFavObjAgenda();
			} else if (childCat.compareTo(getString(R.string.All)) == 0) {
				arrayAgendas = db.getLocalAgenda();
			} else {
				arrayAgendas = db.getAgendaPorAgendaCategoria(childCat);
			}

			// The page must sit inside a FragmentVPAgendas for this cast; its pager adapter is
			// handed to ListAdapter together with childCat.
			FragmentVPAgendas parent = (FragmentVPAgendas) getParentFragment();
			setListAdapter(new ListAdapter(getActivity(), arrayAgendas, new ImageLoader(getActivity(), 4), childCat, parent.mAdapter));
		}
	}
}
