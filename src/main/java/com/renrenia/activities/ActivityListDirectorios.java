package com.renrenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Directorio;
import com.renrenia.objects.UtilFunctions;
import com.bririnix.caminha.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Places of one category, of a whole section ("All") or its favourites, nearest first. Arguments:
 * slug (category or section), name (row label), parent (section slug).
 */
public class ActivityListDirectorios extends ListFragment {
	String slug;
	String name;
	String parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_lista_dircat, container, false);

		Bundle args = getArguments();
		// Arguments are required: getArguments() is null for a fragment created without
		// setArguments, and these reads then throw.
		slug = args.getString(UtilFunctions.TAG_SLUG);
		name = args.getString(UtilFunctions.TAG_NAME);
		parent = args.getString(UtilFunctions.TAG_PARENT);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read by ShowLocationActivity to show the same places on the map.
		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		pref.edit().putString(UtilFunctions.TAG_SLUG, slug).commit();
		pref.edit().putString(UtilFunctions.TAG_NAME, name).commit();
		pref.edit().putString(UtilFunctions.TAG_PARENT, parent).commit();
		// "directorios" says the slug names a directory category or section; FragmentVPAgendas
		// writes "agendas" under the same key.
		pref.edit().putString(UtilFunctions.TAG_STRING, "directorios").commit();

		((CustomizedListViewsFrag) getActivity()).setCabecalho(name);
	}

	/**
	 * Reloaded on every resume, after the activity has taken its position, so distances are current
	 * and a favourite changed in the description shows here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		DBAdapter tb = new DBAdapter(getActivity().getApplicationContext());
		// A category slug differs from its section slug, so slug equal to parent means a
		// section-wide list.
		ArrayList<Directorio> arrayDirectorios;

		// The same choice DirectorioFragmentActivity makes from these values.
		if (!slug.equals(parent)) {
			arrayDirectorios = tb.getDirectoriosPorCategoriaSlug(slug);
		} else if (name.compareTo(getString(R.string.FAVORITOS)) == 0) {
			// Favourites and All both have slug equal to parent, so only name tells them apart and
			// it must equal the FAVORITOS string exactly.
			arrayDirectorios = tb.getObjFavoritosPorCatPrincipal(parent);
		} else {
			arrayDirectorios = tb.getDirectoriosIDParent(parent);
		}

		CustomizedListViewsFrag act = (CustomizedListViewsFrag) getActivity();
		// Distances are set from the activity's current position before sorting, so the list comes
		// out nearest first.
		for (int i = 0; i < arrayDirectorios.size(); i++) {
			arrayDirectorios.get(i).distancia = arrayDirectorios.get(i).distanceBetween(act.latitude, act.longitude);
		}
		Collections.sort(arrayDirectorios, new UtilFunctions.CompararDistanciaDirs());

		setListAdapter(new ListAdapterDirectorios(getActivity().getApplicationContext(), arrayDirectorios));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The Directorio is read from the row's tag, not from position, so ListAdapterDirectorios
		// must tag every row with its entry.
		Directorio dir = (Directorio) v.getTag();

		Intent intent = new Intent(getActivity(), DirectorioFragmentActivity.class);
		Bundle bundle = new Bundle();
		// "state" is the id of the entry to open; childCat and parent let
		// DirectorioFragmentActivity rebuild the same list to page through.
		bundle.putInt("state", dir.idDirectorio);
		bundle.putString("childCat", slug);
		bundle.putString("parent", parent);
		bundle.putString(UtilFunctions.TAG_STRING, name);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
