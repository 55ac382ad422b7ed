/*
 * Supplies map pager pages, one per directory or agenda, each with an icon, a title, a position
 * indicator and, for directories, a distance from the stored coordinates. Pages are inflated fresh
 * in instantiateItem, added to the ViewPager and removed in destroyItem, and POSITION_NONE makes
 * the pager rebuild every page on notifyDataSetChanged. Tapping a page opens the detail activity
 * for that item with the category and name given to the constructor. The context must be a
 * ShowLocationActivity, since the click handlers cast it.
 */
package com.renrenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renrenia.objects.Agenda;
import com.renrenia.objects.Directorio;
import com.renrenia.showlocation.ShowLocationActivity;
import com.bririnix.caminha.R;

import java.util.ArrayList;

public class MapViewPagerAdapter extends PagerAdapter {

	private Context mContext;
	private static LayoutInflater inflater;
	private ArrayList<Directorio> arrayDirs;
	private ArrayList<Agenda> arrayAgendas;
	/**
	 * Public so callers can move the reference point; pages read it when built, so pages already
	 * built keep the old distance until they are rebuilt.
	 */
	public double latitude;
	public double longitude;
	private String catSlug;
	private String name;

	public MapViewPagerAdapter(Context context, ArrayList<Directorio> list, ArrayList<Agenda> agendaList, double lat, double longit, String catSlugChild, String n) {
        mContext = context;
        
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrayDirs = list;
        this.arrayAgendas = agendaList;
        
        this.latitude = lat;
        this.longitude = longit;
		this.catSlug = catSlugChild;
		this.name = n;
    }
	
	/**
	 * Directories take precedence over agendas when both lists are set.
	 */
	@Override
	public int getCount() {
		if(arrayDirs!=null)
			return arrayDirs.size();
		// Agendas
		else if(arrayAgendas!=null)
			return arrayAgendas.size();
		else
			return 0;
	}
	
	/**
	 * Returns an empty string when neither list was given.
	 */
	public String getTitle(int position)
	{
		if(arrayDirs!=null)
			return arrayDirs.get(position).title;
		// Agendas
		else if(arrayAgendas!=null)
			return arrayAgendas.get(position).title;
		else
			return "";
	}
	
	@Override
	public Object instantiateItem(View collection, final int position)
	{

		// Every page gets a newly inflated view, so the edge pages only need their arrows hidden
		// and nothing needs resetting.
		final View view = inflater.inflate(R.layout.rlmappoint, null);
		
		// Agendas
		if(arrayAgendas!=null)
		{
			// With a single item both edge checks hold and both arrows hide; the left arrow is
			// GONE, giving up its space, while the right is INVISIBLE and keeps it.
			if(position==0)
			{
				((ImageView)view.findViewById(R.id.vPager_arrow_left)).setVisibility(View.GONE);
			}
			if(position==arrayAgendas.size()-1)
			{
				((ImageView)view.findViewById(R.id.vPager_arrow_right)).setVisibility(View.INVISIBLE);
			}
			
			((ImageView)view.findViewById(R.id.imgViewgoEatDirMap)).setImageResource(R.drawable.icone_agenda_branco);
			// no mostar distancias, mas podem ser implementadas
			((TextView)view.findViewById(R.id.tvPointSelected)).setText(arrayAgendas.get(position).title);
			((TextView)view.findViewById(R.id.tvDistPointSelected)).setVisibility(View.GONE);
			
			// The format receives position+1 and the size, so the third of five pages gets 3 and
			// 5; a single agenda hides the indicator completely.
			if(arrayAgendas.size()>1)
			{
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setText(String.format(mContext.getString(R.string.indicadorTotal), position+1, arrayAgendas.size()));
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setVisibility(View.VISIBLE);
			} else {
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setVisibility(View.GONE);
			}
			
			view.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v2) {
	            	
	            	Intent intent = new Intent(mContext, AgendaFragmentActivity.class);
		      		Bundle bundle = new Bundle();
		      		bundle.putInt("state", arrayAgendas.get(position).id);
		      		// catSlug must be numeric text, because Integer.parseInt throws
		      		// NumberFormatException otherwise.
		      		bundle.putString("childCat", Integer.parseInt(catSlug) > 1 ? catSlug : name); // Favourites ("0") and All ("1") go by their names	      		
		      		intent.putExtras(bundle);
		      		// FLAG_ACTIVITY_CLEAR_TOP brings an existing AgendaFragmentActivity in the
		      		// task to the front, closing activities above it, instead of stacking another
		      		// copy.
		      		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      		((ShowLocationActivity)mContext).startActivity(intent);

	            }
	        });
		}
		
		// Directorios
		if(arrayDirs!=null)
		{
			if(position==0)
			{
				((ImageView)view.findViewById(R.id.vPager_arrow_left)).setVisibility(View.GONE);
			}
			if(position==arrayDirs.size()-1)
			{
				((ImageView)view.findViewById(R.id.vPager_arrow_right)).setVisibility(View.INVISIBLE);
			}
			
			// A switch on a String throws NullPointerException for a null parentSlug; an unknown
			// slug keeps the layout's default icon.
			switch (arrayDirs.get(position).parentSlug) {           
            case "o-que-fazer":
            	((ImageView)view.findViewById(R.id.imgViewgoEatDirMap)).setImageResource(R.drawable.icon_goout_branco);
            break; 
           case "onde-comer":
        	   ((ImageView)view.findViewById(R.id.imgViewgoEatDirMap)).setImageResource(R.drawable.icone_restauracao_branco);
           break; 
           case "onde-ficar":
        	   ((ImageView)view.findViewById(R.id.imgViewgoEatDirMap)).setImageResource(R.drawable.icon_gosleep_branco);
           break;            
           default:
            break;
            }
			
			
			((TextView)view.findViewById(R.id.tvPointSelected)).setText(arrayDirs.get(position).title);
    		
			// The distance is measured from the stored coordinates and shown to two decimals, so
			// 1.234 becomes "1.23 Km".
			String distancia = String.format("%.2f", arrayDirs.get(position).distanceBetween(latitude, longitude));
			((TextView)view.findViewById(R.id.tvDistPointSelected)).setText(distancia + " Km");
			
			if(arrayDirs.size()>1)
			{
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setText(String.format(mContext.getString(R.string.indicadorTotal), position+1, arrayDirs.size()));
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setVisibility(View.VISIBLE);
			} else {
				((TextView)view.findViewById(R.id.tvIndicadorTotal)).setVisibility(View.INVISIBLE);
			}
			
			view.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v2) {
	            	
	            	Intent intent = new Intent(mContext, DirectorioFragmentActivity.class);
		      		Bundle bundle = new Bundle();
		      		// The detail screen gets the directory id, its parent slug, the category and
		      		// the name, and CLEAR_TOP reuses an existing instance in the task.
		      		bundle.putInt("state", arrayDirs.get(position).idDirectorio);
		      		bundle.putString("parent", arrayDirs.get(position).parentSlug);	      		
		      		bundle.putString("childCat", catSlug);
		      		bundle.putString("string", name);
		      		intent.putExtras(bundle);
		      		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((ShowLocationActivity)mContext).startActivity(intent);
	            }
	        });
		}
		
		((ViewPager) collection).addView(view);
		
		return view;
	}
	
	/**
	 * The cast needs the rlmappoint root to be a LinearLayout; the pager passes back the object
	 * that instantiateItem returned.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view)
	{
		((ViewPager) collection).removeView((LinearLayout) view);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object fragmentFromView) {
		// Page and key are the same view, so identity comparison is enough.
		return arg0 == ((LinearLayout) fragmentFromView);
	}
	
    @Override
    public Parcelable saveState() {
        // Returning null saves no pager state, and restoreState ignores whatever it receives.
        return null;
    }
    
    @Override
 	public int getItemPosition(Object object) { 
    	return POSITION_NONE; // recria as paginas em notifyDataSetChanged
 	}


	/**
	 * No work is needed before or after a batch of page changes.
	 */
	@Override
	public void startUpdate(View arg0) {

	}


	@Override
	public void finishUpdate(View arg0) {
		
	}


	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}
}
