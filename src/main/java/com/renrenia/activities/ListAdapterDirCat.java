/*
 * Lists directory subcategories under a parent slug, with two fixed rows on top: position 0 is
 * favourites and position 1 is all, followed by the list entries shifted by two. Each row shows a
 * name and a count queried from DBAdapter on every bind. Its tag tells a click handler which row
 * was chosen: a string for the two fixed rows, the DirectorioCategorias object otherwise.
 */
package com.renrenia.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.DirectorioCategorias;
import com.bririnix.caminha.R;

import java.util.ArrayList;

public class ListAdapterDirCat extends BaseAdapter{
	
	/**
	 * The context is static, so a new adapter changes it for any other live instance.
	 */
	private static Context activity;
	private ArrayList<DirectorioCategorias> arrayDirCat;
	private String parentSlug;
	
	private static LayoutInflater inflater = null;
	
	public ListAdapterDirCat(Context a, ArrayList<DirectorioCategorias> list, String parent) {
        activity = a;        
        parentSlug = parent;
        arrayDirCat = list;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		// +2 para as linhas de favoritos e todos
		return arrayDirCat.size()+2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {		
        View view = convertView;
        // A recycled row is reused as is; every branch below resets background, both texts and the
        // tag, so nothing stale remains.
        if(convertView == null)
            view = inflater.inflate(R.layout.listrow_dircats, null);
        
        final TextView tvDirCategoria = (TextView)view.findViewById(R.id.tvdirectorioCategoria);
        final TextView tvCount = (TextView)view.findViewById(R.id.tvCountChilds);
        
        // With three categories getCount is 5, and positions 2 to 4 map to list indexes 0 to 2
        // through position-2.
        if(position==1)
        {
        	view.setBackgroundResource(R.drawable.listdircat_selector);
        	// Each count comes from a fresh DBAdapter on every bind, so scrolling runs one
        	// database query per row shown.
        	tvCount.setText(String.valueOf(new DBAdapter(activity).getCountDirectorioMainCat(parentSlug)));
        	tvDirCategoria.setText(activity.getResources().getString(R.string.All));
        	view.setTag(activity.getString(R.string.All)); 
        } else if(position==0) {
        	view.setBackgroundResource(R.drawable.listdircat_selector);
        	tvCount.setText(String.valueOf(new DBAdapter(activity).getCountDirectorioFavoritos(parentSlug)));
        	tvDirCategoria.setText(activity.getResources().getString(R.string.FAVORITOS));
        	view.setTag(activity.getString(R.string.FAVORITOS)); 
        } else {
            view.setBackgroundResource(R.drawable.listdircat_selector);
            DBAdapter db = new DBAdapter(activity);
            // Per-category counts use the child slug, while the two fixed rows use parentSlug.
            tvCount.setText(String.valueOf(db.getCountDirectorioCat(arrayDirCat.get(position-2).slug)));
            tvDirCategoria.setText(arrayDirCat.get(position-2).name);
        	view.setTag(arrayDirCat.get(position-2));
        }
		         
        return view;
    }

}
