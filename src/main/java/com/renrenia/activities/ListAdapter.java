/*
 * Binds a list of Agenda events to list rows, each showing title, date range, time range, place
 * and a thumbnail loaded through Glide, while events whose end has passed become empty placeholder
 * views. A tap opens AgendaFragmentActivity with the event id and the current category. A long
 * press reads the favourite status from DBAdapter, builds a QuickActionPopup through
 * createQuickActionPopup and acts on the chosen item. The popup lives in a field, so each long
 * press replaces the one before. Toggling a favourite asks the pager adapter, when one was given,
 * to refresh its pages.
 */
package com.renrenia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;
import com.bririnix.caminha.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ListAdapter extends BaseAdapter {

    /**
     * Action ids shared by createQuickActionPopup, which tags each popup item, and the long-press
     * listener, which branches on them, so the values must stay distinct.
     */
    private static final int ID_ROUT = 1;
    private static final int ID_ADICIONAR = 2;
    private static final int ID_FAVORITOS = 3;
    private static final int ID_SHARE = 4;
	
	private Context activity;
	private ArrayList<Agenda> arrayAgenda;
	
	/**
	 * Static, so every instance shares one inflater and the last constructor call sets it.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Rebuilt by createQuickActionPopup on each long press; the listener set in getView always
	 * attaches to the newest instance.
	 */
	QuickActionPopup quickActionPopup;
	
	// Imageloader
	private ImageLoader imageLoader;
	private String mCurrentCat;
	MyFragmentPagerAdapter mfpa;

	/**
	 * The list is held by reference, so later changes to it appear after notifyDataSetChanged; mf
	 * may be null, which the favourites action checks.
	 */
	public ListAdapter(Context a, ArrayList<Agenda> list, ImageLoader imageLoader, String childCat, MyFragmentPagerAdapter mf) {
        activity = a;
        
        arrayAgenda = list;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
		mCurrentCat = childCat;
		mfpa = mf;
    }

    @Override
    public int getCount() {
        return arrayAgenda.size();
    }    
    
    /**
     * Returns the position itself, not the Agenda; rows carry their Agenda as the view tag
     * instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
        
    public View getView(final int position, final View convertView, ViewGroup parent) {
    	if (arrayAgenda.get(position)!=null) {
    		// An event whose end is before the current time gets a bare View with no row layout,
    		// hiding it while it still counts in getCount.
    		Date endDateAc = arrayAgenda.get(position).getEndDate();
    		Date now = new Date();
    		if(now.after(endDateAc)) {
       			return new View(activity);
    		}
    	}
    	
        View view = convertView;
        // a recycled placeholder of an expired event has no row layout
        if(convertView == null || convertView.findViewById(R.id.tvinfoAgenda) == null)
            view = inflater.inflate(R.layout.list_row, null);
        
        // Typefaces
        Typeface roboto = Typeface.createFromAsset(activity.getAssets(),"Roboto-Regular.ttf");
        
        view.setBackgroundResource(R.drawable.list_selector);
        
        // The listeners read the Agenda back from the view they receive rather than capturing
        // position, so each row acts on its own bound event.
        view.setTag(arrayAgenda.get(position));
        
        //title
        ((TextView)view.findViewById(R.id.tvinfoAgenda)).setText(arrayAgenda.get(position).title);
        ((TextView)view.findViewById(R.id.tvinfoAgenda)).setTypeface(roboto);
        
        //Data
        SimpleDateFormat sdf = new SimpleDateFormat("dd'.'MMM'.'yyyy");
        // Both formatters use UTC, so the day and hour shown are those of the stored instant in
        // UTC, not the device zone; the month abbreviation follows the default locale, and both
        // ends are upper-cased and joined as "start > end".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String output1 = sdf.format(arrayAgenda.get(position).getStartDate());
        String output2 = sdf.format(arrayAgenda.get(position).getEndDate());
        ((TextView)view.findViewById(R.id.tvdata)).setText(output1.toUpperCase() + " > " + output2.toUpperCase());
        ((TextView)view.findViewById(R.id.tvdata)).setTypeface(roboto);
        
        //Local
        ((TextView)view.findViewById(R.id.tvLocal)).setText(arrayAgenda.get(position).mapa_local);
        ((TextView)view.findViewById(R.id.tvLocal)).setTypeface(roboto);
        
        //Hora
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // HH gives a 24-hour clock with leading zeros, so five past nine shows as "09:05".
        String outputHour1 = sdf2.format(arrayAgenda.get(position).getStartDate());
        String outputHour2 = sdf2.format(arrayAgenda.get(position).getEndDate());
        ((TextView)view.findViewById(R.id.tvhora)).setText(outputHour1 + " > " + outputHour2);
        ((TextView)view.findViewById(R.id.tvhora)).setTypeface(roboto);
        
        //Image
        Glide.with(this.activity)
            .load(arrayAgenda.get(position).thumb)
	        .asBitmap()
	        .placeholder(R.drawable.loading_image)
	        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
	        .into(((ImageView)view.findViewById(R.id.list_image)));
                
        // Click abre o detalhe do evento
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                    
    	    	// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the stored context is
    	    	// not an Activity; "state" carries the event id and "childCat" the category given
    	    	// to the constructor.
    	    	Intent intent = new Intent(activity, AgendaFragmentActivity.class);
    			Bundle bundle = new Bundle();
    			Agenda agenda = (Agenda)v.getTag();
    			bundle.putInt("state",  agenda.id);
    			bundle.putString("childCat", mCurrentCat);
    			intent.putExtras(bundle);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			activity.startActivity(intent);
            }
        });
        
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	final Agenda tmpAgenda = (Agenda)v.getTag();
            	final DBAdapter db = new DBAdapter(activity);
            	// The status here only picks the favourites icon; the popup has to exist before
            	// show and before its listener is set.
            	boolean isFavorito = db.agenda_favorito(tmpAgenda.id);
        		createQuickActionPopup(isFavorito);
        		quickActionPopup.show(v);
        		
        		quickActionPopup.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {

        		    @Override
        		    public void onItemClick(QuickActionPopup source, int pos, int actionId) {       		    		

        		    	if (actionId == ID_ROUT) {
        		    		tmpAgenda.openNavigator(activity);
        		    	}
        		    	
        		    	if (actionId == ID_ADICIONAR) {
        		    		tmpAgenda.addEventToCalendar(activity);
        		    	}
        		    	
        		    	if (actionId == ID_FAVORITOS) {
        		    		// Status is read again at click time rather than reusing isFavorito,
        		    		// then toggled: insert when absent, delete when present.
        		    		if(!db.agenda_favorito(tmpAgenda.id)) {
        		    			db.insertFavorito(tmpAgenda.id, "");
        		    			// A null pager adapter skips the refresh; the toast still shows.
        		    			if(mfpa!=null)
        		    				mfpa.notifyDataSetChanged();
        		    			Toast.makeText(activity, activity.getString(R.string.EventoAddFavoritos), Toast.LENGTH_SHORT).show();
        		    		} else {
        		    			db.deleteFavoritoPorObjecto(tmpAgenda.id);
        		    			if(mfpa!=null)
        		    				mfpa.notifyDataSetChanged();
        		    			Toast.makeText(activity, activity.getString(R.string.EventoDelFavoritos), Toast.LENGTH_SHORT).show();
        		    		}
        		    	}
        		    	
        		    	if (actionId == ID_SHARE) {
        		    		tmpAgenda.Share(activity);
        		    	}
        		    }
        		});   
        		// Returning true consumes the long press, so releasing it does not also tap the row.
        		return true;
            }
        });
        
        return view;
    }

	/**
	 * Only the favourites item depends on isFavorito, using the active icon when the event is
	 * already a favourite; items appear in the order they are added, which differs from their id
	 * order.
	 */
	public void createQuickActionPopup(boolean isFavorito) {
		// create quickaction items
		QuickActionItem adicionar = new QuickActionItem(ID_ADICIONAR,
				activity.getString(R.string.ADICIONAR), activity.getResources()
						.getDrawable(R.drawable.btnadicionar_selector));
		QuickActionItem rout = new QuickActionItem(ID_ROUT, activity
				.getResources().getString(R.string.ROUT), activity
						.getResources().getDrawable(R.drawable.btnrout_selector));
		QuickActionItem share = new QuickActionItem(ID_SHARE, activity
				.getResources().getString(R.string.SHARE), activity
						.getResources().getDrawable(R.drawable.btnshare_selector));

		QuickActionItem favoritos = null;

		if (isFavorito) {
			favoritos = new QuickActionItem(ID_FAVORITOS, activity
					.getResources().getString(R.string.FAVORITOS_domenu),
					activity.getResources().getDrawable(
							R.drawable.favor_icon_activo));
		} else {
			favoritos = new QuickActionItem(ID_FAVORITOS, activity
					.getResources().getString(R.string.FAVORITOS_domenu),
					activity.getResources().getDrawable(
							R.drawable.btnfavoritos_selector));
		}

		// ordem em que são expostos
		quickActionPopup = new QuickActionPopup(activity,
				LinearLayout.HORIZONTAL);
		quickActionPopup.addActionItem(rout);
		quickActionPopup.addActionItem(adicionar);
		quickActionPopup.addActionItem(favoritos);
		quickActionPopup.addActionItem(share);
	}
}
