/*
 * Backs a popup list with either agendas or directories, reusing the category row layout and
 * showing only a title, with each row tagged by the picked object. getCount uses the agenda list
 * when it is set, otherwise the directory list, and returns 0 when both are null.
 */
package com.renrenia.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrenia.objects.Agenda;
import com.renrenia.objects.Directorio;
import com.bririnix.caminha.R;

import java.util.ArrayList;

public class ListAdapterPopUp extends BaseAdapter{
	
	/**
	 * Static fields are shared across instances, so the newest constructor call sets the context
	 * and inflater for all.
	 */
	private static Context activity;
	private ArrayList<Agenda> arrayAgendas;
	private ArrayList<Directorio> arrayDirectorios;
	
	private static LayoutInflater inflater = null;
	
	public ListAdapterPopUp(Context a, ArrayList<Agenda> arrayAgendas, ArrayList<Directorio> list) {
        activity = a;        
        this.arrayAgendas = arrayAgendas;
        this.arrayDirectorios = list;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		if(arrayAgendas!=null)
		{
			return arrayAgendas.size();
		} else if(arrayDirectorios!=null) {
			return arrayDirectorios.size();
		} else {
			return 0;
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {		
        View view = convertView;
        // A recycled row is reused; the background, title and tag below are reset on each bind.
        if(convertView == null)
            view = inflater.inflate(R.layout.listrow_dircats, null);
        
		view.setBackgroundResource(R.drawable.listdircat_selector);
        
        final TextView tvDirCategoria = (TextView)view.findViewById(R.id.tvdirectorioCategoria);

        // Each block runs only when its list was given; the tag lets a click handler read back the
        // Agenda or Directorio.
        if(arrayAgendas!=null)
        {
        	tvDirCategoria.setText(arrayAgendas.get(position).title);
        	view.setTag(arrayAgendas.get(position)); 
        }
        
        if(arrayDirectorios!=null)
        {
        	tvDirCategoria.setText(arrayDirectorios.get(position).title);
        	view.setTag(arrayDirectorios.get(position)); 
        }

        return view;
    }

}
