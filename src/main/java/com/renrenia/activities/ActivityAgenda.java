/*
 * Shows one agenda entry as a page: the static factory packs the entry key, its page position and
 * the total count into the fragment arguments, onCreate reads them back, and onCreateView loads
 * the entry from the database and fills the layout's text views, date and time ranges and image.
 * Arguments must be set through newInstance before the fragment is created, since onCreate reads
 * them without a null check. All text views share one Roboto typeface loaded from the app assets.
 */
package com.renrenia.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.UtilFunctions;
import com.bririnix.caminha.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ActivityAgenda extends Fragment {
	/**
	 * Database key of the entry to show, read from the "current_agenda" argument.
	 */
	private int key = 0;
	private int position = 0;
	private int totalSize = 0;
	
	/**
	 * Factory to use instead of the constructor, so the values survive the fragment being
	 * recreated from its saved arguments.
	 */
	public static ActivityAgenda newInstance(int key, int position, int totalSize) {
		ActivityAgenda fragment = new ActivityAgenda();
        Bundle args = new Bundle();
        args.putInt("current_agenda", key);
        args.putInt("position", position);
        args.putInt("totalSize", totalSize);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys read here must match those written in newInstance; a missing key yields 0.
        Bundle args = getArguments();
        key = args.getInt("current_agenda");
        position = args.getInt("position");
        totalSize = args.getInt("totalSize");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.scrollview_agendadesc, container, false);
        
        Typeface typeface1 = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Regular.ttf"); 
        
        // The entry is read on each view creation, so the page shows the current database row.
        DBAdapter adapter=new DBAdapter(getActivity().getApplicationContext());
        Agenda agenda = adapter.getAgenda(key);

        ImageView alvo=((ImageView) rootView.findViewById(R.id.ivAgendaDescricao));		
        // Resizes the image view from the window metrics before the image is loaded into it.
        UtilFunctions.resizeImageView(alvo,(WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        ((TextView)rootView.findViewById(R.id.tvContentAgenda)).setText(agenda.content);
        ((TextView)rootView.findViewById(R.id.tvContentAgenda)).setTypeface(typeface1);
        
        ((TextView)rootView.findViewById(R.id.tvmapa_localAgenda)).setText(agenda.mapa_local);
        ((TextView)rootView.findViewById(R.id.tvmapa_localAgenda)).setTypeface(typeface1);

        // Quoted dots are literal, so the output reads day, short month name and four-digit year
        // separated by dots, later uppercased; the month name follows the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd'.'MMM'.'yyyy");
        // UTC is used for both formats so the stored start and end instants print without a local
        // time zone shift.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        String startDateString = df.format(agenda.getStartDate());
        String endDateString = df.format(agenda.getEndDate());
        ((TextView)rootView.findViewById(R.id.dataAgenda)).setText(startDateString.toUpperCase()+" > "+endDateString.toUpperCase());
        ((TextView)rootView.findViewById(R.id.dataAgenda)).setTypeface(typeface1);
        
        // Reuses the variables for the 24-hour clock range, e.g. "09:30 > 17:00".
        df = new SimpleDateFormat("HH:mm");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        startDateString = df.format(agenda.getStartDate());
        endDateString = df.format(agenda.getEndDate());
        ((TextView)rootView.findViewById(R.id.horaAgenda)).setText(startDateString+" > "+endDateString);
        ((TextView)rootView.findViewById(R.id.horaAgenda)).setTypeface(typeface1);
        
        ((TextView)rootView.findViewById(R.id.tvtitleAgenda)).setText(agenda.title);
        ((TextView)rootView.findViewById(R.id.tvtitleAgenda)).setTypeface(typeface1);

        ((TextView)rootView.findViewById(R.id.tvLocalEspec)).setText(agenda.mapa_local);
        ((TextView)rootView.findViewById(R.id.tvLocalEspec)).setTypeface(typeface1);
        
        
        ((TextView)rootView.findViewById(R.id.totalSize)).setText(String.format(getActivity().getApplicationContext().getString(R.string.indicadorTotal),position,totalSize));
        ((TextView)rootView.findViewById(R.id.totalSize)).setTypeface(typeface1);

        
        // Loads the thumbnail as a bitmap into the resized view, showing a placeholder meanwhile;
        // SOURCE caches the original download on disk.
        Glide.with(this)
                .load(agenda.thumb)
                .asBitmap()
                .placeholder(R.drawable.loading_image)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(alvo);
       
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
