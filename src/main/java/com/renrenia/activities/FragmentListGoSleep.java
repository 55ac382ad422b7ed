/*
 * Shows the category list of the "onde-ficar" section and opens a list of its places when a row is
 * tapped. On creation it stores the section under "slug", "name", "parent" and "string" in the
 * "preferences" file, sets the header and fills a ListAdapterDirCat. A tap builds an
 * ActivityListDirectorios with slug, name and parent and swaps it into content_frame_Listas,
 * keeping the step on the back stack.
 */
package com.renrenia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.DirectorioCategorias;
import com.bririnix.caminha.R;

import java.util.ArrayList;

/**
 * Fragment that handles tabulation between categories on Go Sleep section *
 */
public class FragmentListGoSleep extends ListFragment {
    String slug;
    /**
     * Favourites count of the section, read from DBAdapter each time the list is built.
     */
    int lastCountFavoritos = 0;

    /**
     * num is stored under "state"; the section this fragment shows comes from the fixed slug set
     * in onCreateView, not from num.
     */
    public static FragmentListGoSleep newInstance(int num) {
        FragmentListGoSleep f = new FragmentListGoSleep();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("state", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_lista_dircat, container, false);


        getArguments();
        // The section slug is also written as parent, so the Favourites and All rows pass a slug
        // equal to parent and ActivityListDirectorios picks its section-wide queries instead of a
        // single category.
        slug = "onde-ficar";


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        pref.edit().putString("slug", slug).commit();
        pref.edit().putString("name", getString(R.string.GO_SLEEP)).commit();
        pref.edit().putString("parent", slug).commit();
        pref.edit().putString("string", "directorios").commit();

        DBAdapter tb = new DBAdapter(getActivity().getApplicationContext());

        lastCountFavoritos = tb.getCountDirectorioFavoritos(slug);

        // Only categories of this section that have entries are listed; the section slug goes to
        // the adapter as well.
        ArrayList<DirectorioCategorias> arrayEventos = tb.getDirectorioCategoriasWithDirectorios(slug);
        setListAdapter(new ListAdapterDirCat(getActivity().getApplicationContext(), arrayEventos, slug));

        ((CustomizedListViewsFrag) getActivity()).setCabecalho(getString(R.string.GO_SLEEP));

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        ActivityListDirectorios newFragment = new ActivityListDirectorios();

        Bundle args = new Bundle();

        // Position 0 is treated as Favourites, 1 as All and every position from 2 on as a
        // category. For example, tapping row 3 sends that category's slug with parent
        // "onde-ficar", which differ, so the new list asks for that category's places only; row 1
        // sends slug and parent both "onde-ficar" with the All label.
        if (position == 1) {
            args.putString("slug", slug);
            args.putString("name", getString(R.string.All));
            args.putString("parent", slug);

        }
        if (position == 0) {
            args.putString("slug", slug);
            args.putString("name", getString(R.string.FAVORITOS));
            args.putString("parent", slug);

        }
        if (position > 1) {
            // The category comes from the row view's tag, not from the position, so the row must
            // be tagged with its DirectorioCategorias for this cast to hold.
            DirectorioCategorias dir = (DirectorioCategorias) v.getTag();

            args.putString("slug", dir.slug);
            args.putString("name", dir.name);
            args.putString("parent", slug);

        }

        newFragment.setArguments(args);

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        // The animations are set before replace so they apply to this transaction's entering and
        // leaving fragments.
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up);
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.content_frame_Listas, newFragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();

    }

}
