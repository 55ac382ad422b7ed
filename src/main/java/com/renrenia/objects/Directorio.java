/*
 * Represents one directory entry (a place) with its text, coordinates, contact details, thumbnail
 * link and category slugs. An entry is filled either field by field through setters that turn null
 * into "", or from a server JSON object. The thumbnail is downloaded into app-private storage
 * under a file named by the entry id, and getFileImageDirectorio, deleteImage and
 * deleteAllImagesDirectorio find or remove that same file. Other methods hand the entry to other
 * apps through intents for map navigation, a new contact and plain-text sharing built by
 * getTextToShare. SendEmail leads the user through two dialogs, then runs the request on a
 * background task that reports the outcome as a toast.
 */
package com.renrenia.objects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrenia.acts.ConnectionDetector;
import com.renrenia.acts.JSONParser;
import com.renrenia.db.DBAdapter;
import com.renrenia.querybuilders.QueryBuilderSendEmail;
import com.bririnix.caminha.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Directorio
{
	 public int idDirectorio;
     public String title;
     public String content;
     public String lat;
     public String lon;
     public String morada;
     public String telefone;
     public String website;
     public String email;
     public String thumb;
     public String row_checksum;
     /**
      * Starts as the parent_category_id value from the JSON and is replaced by the slug of the
      * category whose id matches it, so it still holds an id string only when no listed category
      * matches.
      */
     public String parentSlug;
     /**
      * Slugs of every category listed in the JSON, in array order; init makes it an empty list,
      * not null.
      */
     public ArrayList<String> directorioCategoriasSlugs;
     /**
      * In this class only init assigns it, setting it to 0.
      */
     public double distancia;

     public Directorio()
     {
    	 init();
     }
     
     /**
      * "id" is read unconditionally, so a missing or non-integer id throws JSONException, which is
      * caught and printed, and the object keeps the defaults from init with id 0. A later failure,
      * such as a category without "slug" or "id", leaves the fields read before it set and the
      * slug list partly filled. Optional keys that are absent keep their "" default.
      */
     public Directorio(JSONObject _obj)
     {
    	init();
     	
     	try
     	{
     		idDirectorio = _obj.getInt("id");
     		if (_obj.has("title"))
     			title = _obj.getString("title");
     		if (_obj.has("content"))
     			content = _obj.getString("content");
     		if (_obj.has("lat"))
     			lat = _obj.getString("lat");
     		if (_obj.has("lon"))
     			lon = _obj.getString("lon");
     		if (_obj.has("morada"))
     			morada = _obj.getString("morada");
     		if (_obj.has("telefone"))
     			telefone = _obj.getString("telefone");
     		if (_obj.has("website"))
     			website = _obj.getString("website");
     		if (_obj.has("email"))
     			email = _obj.getString("email");
     		if (_obj.has("thumb"))
     			thumb = _obj.getString("thumb");
     		if (_obj.has("row_checksum"))
     			row_checksum = _obj.getString("row_checksum");
     		if (_obj.has("parent_category_id"))
     			parentSlug = _obj.getString("parent_category_id");
     		if (_obj.has("categories"))
     		{
     			JSONArray arrayCategories = _obj.getJSONArray("categories");
     			if (arrayCategories != null)
     			{
     				// Example: parent_category_id "7" with categories [{id "3", slug "bars"}, {id
     				// "7", slug "food"}] gives slugs ["bars", "food"] and parentSlug "food". After
     				// the swap, later ids are compared with the new value.
     				for (int i = 0; i < arrayCategories.length(); i++)
     				{
     					JSONObject objCategories = arrayCategories.getJSONObject(i);
     					directorioCategoriasSlugs.add(objCategories.getString("slug"));
     					if (objCategories.getString("id").equals(parentSlug))
     						parentSlug = objCategories.getString("slug");
     				}
     			}
     		}
     	} 
     	catch (JSONException e) 
     	{
     		e.printStackTrace();
     	}
     }
     
     /**
      * Gives every string field "" and a fresh empty slug list, so getters return non-null values
      * for an object built by either constructor; both constructors call it first so JSON values
      * overwrite these defaults.
      */
     private final void init()
     {
    	 title = "";
         content = "";
         lat = "";
         lon = "";
         morada = "";
         telefone = "";
         website = "";
         email = "";
         thumb = "";
         directorioCategoriasSlugs = new ArrayList<String>();
         row_checksum = "";
         parentSlug = "";
         distancia = 0;
     }
     
     public int getIDDirectorio()
     {
    	 return idDirectorio;
     }
     
     /**
      * The Integer parameter is unboxed, so passing null throws NullPointerException.
      */
     public void setIDDirectorio(Integer _idDirectorio)
     {
    	 idDirectorio = _idDirectorio;
     }
     
     public String getTitle()
     {
    	 return title;
     }
     
     public void setTitle(String _title)
     {
    	 // Like the other string setters here, maps null to "" so the field keeps the non-null
    	 // rule that init sets up.
    	 if (_title != null)
    		 title = _title;
    	 else
    		 title = "";
     }
     
     public String getContent()
     {
    	 return content;
     }
     
     public void setContent(String _content)
     {
    	 if (_content != null)
    		 content = _content;
    	 else
    		 content = "";
     }
     
     public String getLat()
     {
    	 return lat;
     }
     
     public void setLat(String _lat)
     {
    	 if (_lat != null)
    		 lat =  _lat;
    	 else
    		 lat = "";
     }
     
     public String getLon()
     {
    	 return lon;
     }
     
     public void setLon(String _lon)
     {
    	 if (_lon != null)
    		 lon =  _lon;
    	 else
    		 lon = "";
     }
     
     public String getMorada()
     {
    	 return morada;
     }
     
     public void setMorada(String _morada)
     {
    	 if (_morada != null)
    		 morada = _morada;
    	 else
    		 morada = "";
     }
     
     public String getTelefone()
     {
    	 return telefone;
     }
     
     public void setTelefone(String _telefone)
     {
    	 if (_telefone != null)
    		 telefone = _telefone;
    	 else
    		 telefone = "";
     }
     
     public String getWebsite()
     {
    	 return website;
     }
     
     public void setWebSite(String _website)
     {
    	 if (_website != null)
    		 website = _website;
    	 else
    		 website = "";
     }
     
     public String getEmail()
     {
    	 return email;
     }
     
     public void setEmail(String _email)
     {
    	 if (_email != null)
    		 email = _email;
    	 else
    		 email = "";
     }
     
     public String getThumb()
     {
    	 return thumb;
     }
     
     public void setThumb(String _thumb)
     {
    	 if (_thumb != null)
    		 thumb = _thumb;
    	 else
    		 thumb = "";
     }
     
     public String getRow_Checksum()
     {
    	 return row_checksum;
     }
     
     public void setRow_Checksum(String _row_checksum)
     {
    	 if (_row_checksum != null)
    		 row_checksum = _row_checksum;
    	 else
    		 row_checksum = "";
     }
     
     public ArrayList<String> getIDDirectorio_categorias()
     {
    	 // Returns the live list rather than a copy, so changes made by the caller change this
    	 // entry.
    	 return directorioCategoriasSlugs;
     }
     
     public void setDirectorioCategoriasSlug(ArrayList<String> _directorioCategoriasSlugs)
     {
    	 // After this call the field holds the caller's list, or null if the caller passed null.
    	 directorioCategoriasSlugs = _directorioCategoriasSlugs;
     }
     
     /**
      * Saves the image at the URL in thumb to getFilesDir()/<idDirectorio>, replacing any earlier
      * file; that is the path getFileImageDirectorio checks. The request runs on the calling
      * thread, so the method returns only after the body has been written or an error has been
      * printed. Errors are not rethrown.
      */
     public void DownloadFromUrl(Context _c)
     {
    	 String nomeFicheiroLocal = String.valueOf(idDirectorio);
    	 
         try
         {
        	 
        	 File fileDir = _c.getFilesDir();
        	 File file = fileDir.getAbsoluteFile();
        	 
        	 // The files directory normally exists already; mkdirs handles the case where it does
        	 // not.
        	 if (!file.exists())
        		 file.mkdirs();
        	 
        	 // Only spaces are escaped, e.g. "img/a b.jpg" becomes "img/a%20b.jpg", and other
        	 // characters pass through unchanged. An empty or malformed thumb makes new URL throw
        	 // MalformedURLException, an IOException caught by the outer handler, so no file is
        	 // written.
        	 String thumbUrl = thumb.replaceAll(" ", "%20");
        			 
     		 URL url = new URL(thumbUrl);
     		 
             File fileout = new File(file, nomeFicheiroLocal); //Create Output file in Main File

             //Create http Request 
                                 
         	HttpUriRequest request = new HttpGet(url.toString());
                     
     		InputStream is = null;
     		DefaultHttpClient cli = new DefaultHttpClient();
     		try
     		{
     			HttpResponse resp = cli.execute(request);
     			HttpEntity ent = resp.getEntity();
     			is =  ent.getContent();
     		}
     		catch (UnsupportedEncodingException e)
     		{
     			e.printStackTrace();
     		} 
     		catch (ClientProtocolException e)
     		{
     			e.printStackTrace();
     		} 
     		catch (IOException e)
     		{
     			e.printStackTrace();
     		}
     		catch (IllegalArgumentException e)
     		{
     			e.printStackTrace();
     		}
     		
     		BufferedInputStream bis = new BufferedInputStream(is);
     		// Starts with room for 5000 bytes and grows as needed, so larger images are read in
     		// full; bytes arrive one at a time through the buffered stream.
     		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
     		int current = 0;
     		
     		while((current = bis.read()) != -1)
     		{
     			baf.append((byte) current);
     		}
     		
     		// The output file is opened only after the whole body has been read into memory, so an
     		// IOException while reading leaves any earlier file as it was.
     		FileOutputStream fos = new FileOutputStream(fileout);
     		fos.write(baf.toByteArray());
            fos.flush();
            fos.close();
            is.close();
         }
         catch (IOException e)
         {
        	 e.printStackTrace();
         }
     }
     
     /**
      * Returns the file DownloadFromUrl writes for this id, or null when none exists yet; both
      * methods must build the path the same way.
      */
     public File getFileImageDirectorio(Context _c)
     {
    	 File fileDir = _c.getFilesDir();
    	 File file = fileDir.getAbsoluteFile();
    	 File fileOut = new File(file, String.valueOf(idDirectorio));
    	 
    	 if (!fileOut.exists())
    		 return null;
    	 else
             return fileOut;
     }
     
     public void deleteImage(Context _c)
     {
    	 File f = getFileImageDirectorio(_c);
    	 if (f != null)
    	 {
	    	 // If the first delete reports failure, one more attempt is made; the result of the
	    	 // second attempt is not checked.
	    	 if (!f.delete())
	    		 f.delete();
    	 }
     }
     
     /**
      * Loads the entries from the database and deletes each one's thumbnail file; deleteImage
      * skips entries without a file, and a null list deletes nothing.
      */
     public static void deleteAllImagesDirectorio(Context _c)
     {
    	 DBAdapter db = new DBAdapter(_c);
    	 ArrayList<Directorio> listAllDir = db.getAllDirectorios();

    	 if (listAllDir != null)
    	 {
    		 for (Directorio d : listAllDir)
    		 {
    			 d.deleteImage(_c);
    		 }
    	 }
     }
     
     public String getTextToShare()
     {
    	 // Example: title "Cafe", empty content and morada "Rua 1" give "Cafe\n\n\nRua 1\n\n"
    	 // followed by lat, lon, phone, email and website. Empty fields still leave their line
    	 // breaks, so the layout never changes.
    	 return title + "\n" + 
    			       content + "\n\n" + 
    			       morada + "\n\n" +
    			       lat + "\n" +
    			       lon + "\n\n" + 
    			       telefone + "\n\n" +
    			       email + "\n\n" + 
    			       website;
     }
     
     public void openNavigator(Context _c)
     {
    	 // lat and lon are inserted as stored, so empty values produce "daddr=," in the URL.
    	 Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                 Uri.parse("http://maps.google.com/maps?&daddr="+this.lat+","+this.lon));
    	 // NEW_TASK lets the activity start from a Context that is not an Activity.
    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	 _c.startActivity(intent);
     }
     
	/**
	 * Opens the system insert-contact screen pre-filled with title as the name and the phone
	 * number; the user saves or discards the contact there. Any exception, such as no app handling
	 * the intent, is logged and the method returns normally.
	 */
	public void addContact(Context _c)
     {
    	try
    	{ 
	    	Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI); 
	    	intent.putExtra(ContactsContract.Intents.Insert.NAME, title);
		    // The e-mail goes into the contact's EMAIL extra only when it is not empty.
		    if (email.compareTo("") != 0)
		        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, this.email); 
		    intent.putExtra(ContactsContract.Intents.Insert.PHONE, this.telefone); 
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    _c.startActivity(intent);
    	}
    	catch (Exception e)
    	{
    		Log.e(e.getMessage(), e.getStackTrace().toString());
    	}
     }
     
     /**
      * Queries the contacts provider's phone-lookup filter with the phone number and returns true
      * when at least one row matches. The number is URI-encoded so characters such as '+' or '#'
      * stay part of the path.
      */
     public boolean contactExists(Context _c) 
     { 
         Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
         Uri.encode(this.telefone)); 
         String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME }; 
         Cursor cur = _c.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null); 
         try 
         { 
             // query() returns null on a device without a contacts provider.
             if (cur != null && cur.moveToFirst()) 
                 return true;
         } 
         finally 
         {
             if (cur != null)
                 cur.close();
         } 
         
         return false; 
     }
     
     /**
      * Returns kilometres from this entry to the given point; distanceTo gives metres, so 2500 m
      * returns 2.5. lat and lon go through Double.parseDouble, so the "" default from init or any
      * non-numeric value throws NumberFormatException. The provider names passed to Location do
      * not affect the result.
      */
     public double distanceBetween(double _lat, double _lon)
     {
    	 Location locationA = new Location(this.title); 
         locationA.setLatitude(Double.parseDouble(this.lat));
         locationA.setLongitude(Double.parseDouble(this.lon)); 
         Location locationB = new Location("returned"); 
         locationB.setLatitude(_lat); 
         locationB.setLongitude(_lon);
         double metros = locationA.distanceTo(locationB); 
         
         return metros/1000;
     }
     
     /**
      * Shows the system chooser over every app that accepts plain text, with title as the subject
      * and getTextToShare as the body.
      */
     public void Share(Context _c)
     {
    	Intent sendIntent = new Intent(); 
    	sendIntent.setAction(Intent.ACTION_SEND); 
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.title);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare());
        _c.startActivity(Intent.createChooser(sendIntent, "Share via")); 
     }
     
     /**
      * Without an internet connection only a toast is shown. Otherwise the sender choices are the
      * device account names that match the e-mail address pattern; when none match, the dialog has
      * no items to pick.
      */
     public void SendEmail(final Context _c)
     {
    	 ConnectionDetector conn = new ConnectionDetector(_c);
    	 
    	 if (conn.isConnectingToInternet())
    	 {
	    	 final ArrayList<String> listItems=new ArrayList<String>();
	    	 final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    	 final Account[] accounts = AccountManager.get(_c).getAccounts();
	    	 
	    	 for (Account account : accounts) 
	    	 {
	    		 if (emailPattern.matcher(account.name).matches()) 
	    		 {
	        		 listItems.add(account.name);
	    		 }
	    		 
	    	 }
	    	 
	    	 final CharSequence[] items= listItems.toArray(new CharSequence[listItems.size()]);  

	    	 
	    	 AlertDialog.Builder builder=new AlertDialog.Builder(_c);  
	    	 builder.setTitle(_c.getResources().getString(R.string.ChooseEmailAccount));  
	    	 
	    	 builder.setItems(items, new DialogInterface.OnClickListener()
	    	 {  
	    		 public void onClick(DialogInterface dialog, int item) 
	    		 {  
	    			 // The chosen account name becomes the sender of the request.
	    			 final String mail_from = items[item].toString();
	    			 
	    			 LayoutInflater factory = LayoutInflater.from(_c);           
	    			 final View dialog_layout = factory.inflate(R.layout.dialog_sendemail, null);  
	    			 
	    			 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_c);  
	    			 dialogBuilder.setTitle(_c.getResources().getString(R.string.FormTitle));  
	    			 dialogBuilder.setView(dialog_layout);  
	    			 
	    			 // The back key and outside taps do not close the form; only Cancel or a
	    			 // successful send does.
	    			 dialogBuilder.setCancelable(false);  
	    			 
	    			 dialogBuilder.setNegativeButton(_c.getResources().getString(R.string.Cancelar), new DialogInterface.OnClickListener()  
	    			 {  
	    				 public void onClick(DialogInterface dialog, int which)
	    				 {  
	    					 dialog.cancel();
	    				 }  
	    			 });
	    			 // The positive button gets a null listener here and its real listener after
	    			 // show(), because getButton returns the button only once the dialog is shown.
	    			 // The separate listener lets an empty recipient keep the form open, since the
	    			 // form closes only through the dismiss call after a send.
	    			 final AlertDialog form = dialogBuilder.setPositiveButton(_c.getResources().getString(R.string.Enviar), null).show();
	    			 form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()  
	    			 {  
	    				 public void onClick(View v)
	    				 {

	    					 EditText etMailTo = (EditText)dialog_layout.findViewById(R.id.etMailTo);
	    					 EditText etnamedialog = (EditText)dialog_layout.findViewById(R.id.etnamedialog);
	    					 // The name field is hidden on the first press of Send, and the
	    					 // request passes "" in the name's place.
	    					 etnamedialog.setVisibility(View.GONE);
	    					 
	    					 EditText emsgdialog = (EditText)dialog_layout.findViewById(R.id.etmsgdialog);

	    					 if (etMailTo.getText().toString().compareTo("") != 0)
	    					 {
	    						 // The language code stored under "idIdioma", or "pt" when none is
	    						 // stored, goes into the request along with the device key string,
	    						 // entry id, recipient, sender and message.
	    						 SharedPreferences prefs = _c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	    		        		 String idioma = prefs.getString("idIdioma", "pt");

	    						QueryBuilderSendEmail qsEmail = new QueryBuilderSendEmail(idioma, _c.getResources().getString(R.string.Key_device), idDirectorio, etMailTo.getText().toString(), mail_from, "", emsgdialog.getText().toString());

		    					Toast.makeText(_c, 
			    		        		   _c.getResources().getString(R.string.AEnviar), 
			    		        		   Toast.LENGTH_SHORT).show();
		    					
		    					// The request runs on a background task; the form closes at once
		    					// and the result appears later as a toast.
		    					new EnviarEmailAsync().execute(_c, qsEmail);
		    					form.dismiss();
	    					}
	    					else
	    					{
	    						etMailTo.requestFocus();
	    						Toast.makeText(_c, 
			    		        		   _c.getResources().getString(R.string.PreencherCampoMailTo), 
			    		        		   Toast.LENGTH_SHORT).show();
	    					}
	    				 }  
	    			 }); 
	    		 }  
	    	 }  
	    	 );  
	    	 builder.show(); 
    	 }
    	 else
    	 {
    		 Toast.makeText(_c, 
     		        	   _c.getResources().getString(R.string.SemLigacao), 
     		        	   Toast.LENGTH_SHORT).show();
    	 }
     }
     
     /**
      * Starts a new AsyncSendEmail on each call, which each send needs because an AsyncTask
      * instance can execute only once.
      */
     public class EnviarEmailAsync
     {

    	   public void execute (Context _c, QueryBuilderSendEmail _qsAsync)
    	   {

    	      new AsyncSendEmail (_c, _qsAsync).execute ();
    	   }
    	   
    	   public class AsyncSendEmail extends AsyncTask <Void, Void, String> 
    	   {
    		  Context context;
    		  QueryBuilderSendEmail qsEmail;
    	      
    	      public AsyncSendEmail (Context _c, QueryBuilderSendEmail _qsAsync) 
    	      {
    	         this.context = _c;
    	         this.qsEmail = _qsAsync;
    	      }

    	      /**
    	       * Calls the URL built by the query builder and maps the JSON "status": 1 gives the
    	       * success string, and any other number gives the not-sent string. A response without
    	       * "status", or a JSONException, returns null.
    	       */
    	      @Override
    	      protected String doInBackground (Void... unused) 
    	      {
    	          try
    	          {
    	        	  JSONObject json = JSONParser.getJSONFromUrl(qsEmail.buildURL()).getResultJSONObject();

    	        	  if (json.has("status"))
    	        	  {
    	        		  if (Integer.parseInt(json.getString("status")) == 1)
    	        			  return context.getResources().getString(R.string.EmailEnviadoSucesso);
    	        		  else
    	        			  return context.getResources().getString(R.string.EmailNaoEnviado);
    	        	  }
    	          }
    	          catch (JSONException e)
    	          {
    	        	  e.printStackTrace();
    	          }
    	          
    	          return null;
    	      }

    	      /**
    	       * Runs on the UI thread; a null result from doInBackground shows a fixed fallback
    	       * text instead of a resource string.
    	       */
    	      @Override
    	      protected void onPostExecute (String _msg) 
    	      {
    	    	  if (_msg != null)
    	    	  {
	    	    	  Toast.makeText(context, 
			        		   		 _msg, 
			        		   		 Toast.LENGTH_SHORT).show();
    	    	  }
    	    	  else
    	    	  {
    	    		  Toast.makeText(context, 
			        		 		 "N\ufffdo foi possivel enviar o email", 
			        		 		 Toast.LENGTH_SHORT).show();
    	    	  }
    	      }
    	   }
    	}
     
}
