/*
 * Fills a ListView with installed apps that accept plain-text ACTION_SEND and whose package name
 * contains "email" or ".gm", and handles taps on them. Tapping one of those apps calls Share on
 * the Agenda or Directorio given to the constructor, which opens a system chooser, then dismisses
 * the popup. The tap handler also has a branch for other packages that sends ACTION_SEND straight
 * to the tapped activity's class.
 */
package com.renrenia.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper
{
	Context mContext;
	Agenda agenda;
	Directorio directorio;
	Activity activity;
	PopupWindow popUpWindow;
	ListView listView;
	
	public ShareHelper(Context context, Agenda _agenda, Directorio _dir, ListView _lV, PopupWindow _p, Activity _activity)
	{
		mContext = context;
		listView = _lV;
		agenda = _agenda;
		directorio = _dir;
		activity = _activity;
		popUpWindow = _p;
	}

	public String share()
	{
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("text/plain");
		
	    PackageManager pm = mContext.getPackageManager();
	    List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
	    
	    final List<ResolveInfo> activityListFinal = new ArrayList<ResolveInfo>();
	    
	    for(int i=0;i<activityList.size();i++)
	    {
	    	if (activityList.get(i).activityInfo.packageName.contains("email") || 
	        		activityList.get(i).activityInfo.packageName.contains(".gm"))
	        {
	        	activityListFinal.add(activityList.get(i));
	        }
	    }
	    
	    final ShareIntentListAdapter lAdapter = new ShareIntentListAdapter(mContext, activityListFinal.toArray()); 
	      
	    listView.setAdapter(lAdapter); 
	    
	    	 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	  @Override
	    	  public void onItemClick(AdapterView<?> parent, View view, int position,
	    	    long id) { 
	    	   // The cast relies on the adapter storing each row's ResolveInfo as the view tag.
	    	   ResolveInfo launchable = (ResolveInfo)view.getTag(); 
	    	   
	    	   if (launchable.activityInfo.packageName.contains("email") || 
	    	    		launchable.activityInfo.packageName.contains(".gm"))
	    	   {
	    		   if (agenda != null)
	    		   {
	    			   // The activity, not mContext, is passed to Share, so the chooser starts
	    			   // from an Activity.
	    			   agenda.Share(activity);
	    			   popUpWindow.dismiss();
	    		   }
	    		   
	    		   if (directorio != null)
	    		   {
	    			   directorio.Share(activity);
	    			   popUpWindow.dismiss();
	    		   }
	    	   }
	    	   else
	    	   {
	    		   String name = launchable.activityInfo.packageName; 
	    		   Intent i = new Intent(Intent.ACTION_SEND); 
	    		   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    		   i.setClassName(name, launchable.activityInfo.name); 
	    		   i.setType("text/plain");
	    		   
	    		   // If both an agenda and a directorio were given, the directorio's subject and
	    		   // text are put last and replace the agenda's.
	    		   if (agenda != null)
	    		   {
	    			   i.putExtra(Intent.EXTRA_SUBJECT, agenda.title);
	    			   i.putExtra(Intent.EXTRA_TEXT, agenda.getTextToShare());
	    		   }
	    		   
	    		   if (directorio != null)
	    		   {
	    			   i.putExtra(Intent.EXTRA_SUBJECT, directorio.getTitle());
	    			   i.putExtra(Intent.EXTRA_TEXT, directorio.getTextToShare());
	    		   }
	    		   
	    		   mContext.startActivity(i);
	    		      
	    		   if (popUpWindow.isShowing())
	    		   {
	    			   popUpWindow.dismiss();
	    		   }
	    	   }
	    	  }
	    	  
	    	 });
		
		// Always returns ""; the work happens in the listener set above.
		return "";
	}
}
