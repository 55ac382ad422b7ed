/*
 * Shows one directory entry as a page: the static factory stores the entry key, a parent id, the
 * page position and the total in the fragment arguments, onCreate reads key, position and total
 * back, and onCreateView loads the entry from the database and fills the layout. Contact rows for
 * phone, email and website are hidden when their value is empty, so the layout collapses around
 * them. A category icon is picked from the entry's parent slug, and the distance shown is computed
 * from the coordinates held by the hosting activity, which must be a DirectorioFragmentActivity.
 * All text uses one Roboto typeface from the assets.
 */
package com.renrenia.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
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
import com.renrenia.objects.Directorio;
import com.renrenia.objects.UtilFunctions;
import com.bririnix.caminha.R;

public class ActivityDirectorio extends Fragment {
	private int position = 0;
	private int totalSize = 0;
	/**
	 * Database key of the entry, read from the "current_directorio" argument.
	 */
	private int currentDirectorio;
	
	/**
	 * The parent id is stored under "current_idParent" alongside the other values.
	 */
	public static ActivityDirectorio newInstance(int current_directorio, String idParent, int currentPosition, int total) {
		ActivityDirectorio fragment = new ActivityDirectorio();
        Bundle args = new Bundle();
        args.putInt("current_directorio", current_directorio);
        args.putString("current_idParent", idParent);
        args.putInt("current_position", currentPosition);
        args.putInt("totalSize", total);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys here must match those written in newInstance; a missing int key yields 0.
        Bundle args = getArguments();
        currentDirectorio = args.getInt("current_directorio");
        position = args.getInt("current_position");
        totalSize = args.getInt("totalSize");
        
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.scrollview_directoriodesc, container, false);
        
        Typeface typeface1 = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Regular.ttf"); 
        
        DBAdapter adapter=new DBAdapter(getActivity().getApplicationContext());
        Directorio d = adapter.getDirectorio(currentDirectorio);
        
        
        ((TextView)rootView.findViewById(R.id.tvContentDirectorio)).setText(d.content);
        ((TextView)rootView.findViewById(R.id.tvContentDirectorio)).setTypeface(typeface1);
        ((TextView)rootView.findViewById(R.id.tvMoradaDirectorio)).setText(d.morada);
        ((TextView)rootView.findViewById(R.id.tvMoradaDirectorio)).setTypeface(typeface1);
        ImageView alvo=((ImageView) rootView.findViewById(R.id.ivDirectorioDescricao));		
        // Resizes the image view from the window metrics before Glide loads into it.
        UtilFunctions.resizeImageView(alvo,(WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        String icon=d.parentSlug;
        // Each known slug sets its own icon; with any other slug the layout's default image stays.
        if(icon.equals("onde-comer")){
        	((ImageView)rootView.findViewById(R.id.imgViewgoEatDir)).setImageResource(R.drawable.icone_restauracao_branco);
        }
        if(icon.equals("onde-ficar")){
        	((ImageView)rootView.findViewById(R.id.imgViewgoEatDir)).setImageResource(R.drawable.icon_gosleep_branco);
        }
        if(icon.equals("o-que-fazer")){
        	((ImageView)rootView.findViewById(R.id.imgViewgoEatDir)).setImageResource(R.drawable.icon_goout_branco);
        }
        // An empty phone hides both the icon and the text, using GONE so they take no space.
        if(d.telefone.compareTo("")==0)
        {
        	((ImageView)rootView.findViewById(R.id.ivphoneDir)).setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.tvTelefoneDirectorio)).setVisibility(View.GONE);
        }else{
        ((TextView)rootView.findViewById(R.id.tvTelefoneDirectorio)).setText(d.telefone);
        ((TextView)rootView.findViewById(R.id.tvTelefoneDirectorio)).setTypeface(typeface1);
        // Makes phone numbers in the text tappable links.
        Linkify.addLinks(((TextView)rootView.findViewById(R.id.tvTelefoneDirectorio)), Linkify.PHONE_NUMBERS);
        }
        if(d.email.compareTo("")==0)
        {
        	((ImageView)rootView.findViewById(R.id.ivmailDir)).setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.tvEmailDirectorio)).setVisibility(View.GONE);
        }else
        {
            ((TextView)rootView.findViewById(R.id.tvEmailDirectorio)).setText(d.email);
            ((TextView)rootView.findViewById(R.id.tvEmailDirectorio)).setTypeface(typeface1);
         }
        if(d.website.compareTo("")==0 || d.website.compareTo("http://")==0)
        {
        	((ImageView)rootView.findViewById(R.id.ivwebsiteDir)).setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.tvWebSiteDirectorio)).setVisibility(View.GONE); 	
        }else
        {
        	((TextView)rootView.findViewById(R.id.tvWebSiteDirectorio)).setText(d.website);
            ((TextView)rootView.findViewById(R.id.tvWebSiteDirectorio)).setTypeface(typeface1);
         }
        ((TextView)rootView.findViewById(R.id.tvIndicadorTotal)).setText(String.format(getActivity().getApplicationContext().getString(R.string.indicadorTotal),position,totalSize));
        ((TextView)rootView.findViewById(R.id.tvIndicadorTotal)).setTypeface(typeface1);

        // Casts the host activity to read its latitude and longitude; any other host type throws
        // ClassCastException. The result is stored on the entry before formatting.
        d.distancia=d.distanceBetween(((DirectorioFragmentActivity)getActivity()).latitude,((DirectorioFragmentActivity)getActivity()).longitude);
        ((TextView)rootView.findViewById(R.id.tvDirectorioTitle)).setText(d.title);
        ((TextView)rootView.findViewById(R.id.tvDirectorioTitle)).setTypeface(typeface1);
        ((TextView)rootView.findViewById(R.id.tvDistanciaDir)).setText(String.format("%.2f",d.distancia)+" Km");
        ((TextView)rootView.findViewById(R.id.tvDistanciaDir)).setTypeface(typeface1);
        
        // Loads the thumbnail as a bitmap with a placeholder; SOURCE keeps the original download
        // in the disk cache.
        Glide.with(this)
        .load(d.thumb)
        .asBitmap()
        .placeholder(R.drawable.loading_image)
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .into(alvo);
       
        return rootView;
    }
}
