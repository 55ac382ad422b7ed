/*
 * Models one event read from JSON and carries the actions the app offers on it. The JSON
 * constructor fills fields over init() defaults. Start and end times are stored in seconds and
 * turned into milliseconds for Date and calendar use. The thumbnail is downloaded into the app
 * files directory under a file named by the event id, which getFileImageAgenda and deleteImage
 * then look up. Other methods hand the event to maps, the calendar, a share chooser or a
 * background e-mail request built by a query builder, and compute the distance in kilometres from
 * a given point.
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
import android.os.Build;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrenia.acts.ConnectionDetector;
import com.renrenia.acts.JSONParser;
import com.bririnix.newpack.JSONParserResponse;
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
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agenda{ 

	public int id;
	public String title;
	public String content;
	/**
	 * Times in seconds as read from JSON; both are zero until set.
	 */
	public long postStartDate,postEndDate;
	public String lat;
	public String lon;
	public String mapa_local;
	public String thumb;
	/**
	 * Category ids parsed from the "categories" array; init always gives a fresh empty list, so
	 * the constructor can append to it.
	 */
	public ArrayList<Integer> idAgenda_categorias;
	public String row_checksum;

	public boolean sameCoord;
	
	public Agenda() {
		this.init();
	}

	/**
	 * Each key is optional and leaves its init default when absent. Fields are set in order, so a
	 * JSONException on one value, say a non-numeric "id", stops the work at that point. Earlier
	 * fields keep their JSON values, later ones keep their defaults, and the exception is only
	 * printed.
	 */
	public Agenda(JSONObject dir) {
		this.init();
		
		try {
			if(dir.has("id")){this.setIDAgenda(dir.getInt("id"));}
			if(dir.has("title")){this.setTitle(dir.getString("title"));}
			if(dir.has("content")){this.setContent(dir.getString("content"));}
			// Dates are read with getInt, so values must fit the int range before being widened to
			// long.
			if(dir.has("postStartDate")){this.setPostStartDate(dir.getInt("postStartDate"));}
			if(dir.has("postEndDate")){this.setPostEndDate(dir.getInt("postEndDate"));}
			if(dir.has("lat")){this.setLat(dir.getString("lat"));}
			if(dir.has("lon")){this.setLon(dir.getString("lon"));}
			if(dir.has("mapa_local")){this.setLocal(dir.getString("mapa_local"));}
			if(dir.has("thumb")){this.setThumb(dir.getString("thumb"));}
			if(dir.has("row_checksum")){this.setRow_checksum(dir.getString("row_checksum"));}
			
			if(dir.has("categories")){
				JSONArray categories = dir.getJSONArray("categories");
		
				int total = categories.length();
				
				for( int i=0; i < total; i++ ) {
					JSONObject cats = categories.getJSONObject(i);
					// Each category id arrives as a string and is parsed to an int; for example,
					// {"id":"7"} adds 7.
					idAgenda_categorias.add( Integer.parseInt(cats.getString("id")) );
				}
		
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Resets every field except id, which keeps Java's default of 0 on the no-argument path.
	 */
	private final void init() {
		title = "";
		content = "";
		postStartDate = 0;
		postEndDate = 0;
		lat = "";
		lon = "";
		mapa_local="";
		thumb = "";
		idAgenda_categorias = new ArrayList<Integer>();
		row_checksum = "";
		sameCoord = false;
	}



	public int getIDAgenda() {
		return this.id;
	}

	public void setIDAgenda(int id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	
	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public long getPostStartDate() {
			return this.postStartDate;
	}
	
	public void setPostStartDate(int postStartDate) {
		this.postStartDate = postStartDate;
	}
	
	public long getPostEndDate() {
		return this.postEndDate;
	}

	public void setPostEndDate(int postEndDate) {
		this.postEndDate = postEndDate;
	}

	
	public String getLat() {
		return this.lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public String getLon() {
		return this.lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
	
	public String getLocal(){
		return this.mapa_local;
	}
	
	public void setLocal(String local){
		this.mapa_local = local;
	}

	public String getThumb() {
		return this.thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	
	public ArrayList<Integer> getIDAgenda_categorias() {
		return this.idAgenda_categorias;
	}

	public void setIDAgenda_categorias(ArrayList<Integer> At_cat) {
		// The caller's list is kept by reference, so later changes to it show up here.
		this.idAgenda_categorias = At_cat;
	}

	public String getRow_checksum() {
		return this.row_checksum;
	}

	public void setRow_checksum(String row_checksum) {
		this.row_checksum = row_checksum;
	}
	
	
	//==========================================================================
	public Date getStartDate() {
		// The multiplication runs in long arithmetic because the field is long, so 86400 seconds
		// gives 86,400,000 ms without int overflow.
		return new Date(this.postStartDate * 1000);
	}
	
	public Date getEndDate() {
		return new Date(this.postEndDate * 1000);
	}


	
	//Path de directoriu imagens
	public static String getFilePathImageAgenda(Context con) {	
		return con.getFilesDir().getAbsolutePath();
	}

	//Verificar se ficheiro de imagem existe
	public File getFileImageAgenda(Context con){
		// The image file is named only by the event id; for example, id 42 maps to file "42" in
		// the files directory. Returns null until a download has written it.
		File fd = con.getFilesDir().getAbsoluteFile();
		File imgFile = new File( fd, String.valueOf(this.id));
		if(imgFile.exists()){
			return imgFile;
		}
		return null;
	}

	//Apagar ficheiro de imagem
	public void deleteImage(Context context){
		File fileImage = this.getFileImageAgenda(context);
		if ( fileImage != null ){
			// A failed delete is tried once more, and the result of the second try is ignored.
			if(!fileImage.delete()){
				fileImage.delete();
			}
		}
	}
	
	//Efectuar download da imagem e colocar no directoio indicado
	public void DownloadFromUrl(Context con) {
		String nomeImagem = String.valueOf(this.getIDAgenda()); 
		
	       try {
				File fd = con.getFilesDir().getAbsoluteFile();
				
				if (!fd.exists()) {
					fd.mkdirs();
				}
				
				//Ficheiro do URL da imagem
				String childNew = this.thumb.replaceAll(" ", "%20");
				// Spaces in the thumb URL are escaped to %20 first, so the request URI stays
				// valid.
				URL url = new URL(childNew);
				
				//Ficheiro local a colocar imagem
				File file = new File(fd, nomeImagem); 
				
				//Stream Resposta http
				InputStream is = null;
				// Each failure here is only printed, and is stays null.
				try {
					is = new DefaultHttpClient().execute(new HttpGet(url.toString())).getEntity().getContent();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e){
					e.printStackTrace();
				}
				
				//Stream da resposta http
				BufferedInputStream bis = new BufferedInputStream(is);           
				
				//Tamanho esperado do ficheiro				
				ByteArrayBuffer baf = new ByteArrayBuffer(5000); //espera-se baixo volume de dados
				
				//Efectuar leitura de stream
				int current = 0;
				// Reads one byte at a time into a buffer that starts at 5000 bytes and grows as
				// needed, so the whole body is held in memory before the file is written.
				while ((current = bis.read()) != -1) {
					baf.append((byte)current);
				} 
				
				//Stream de output para o ficheiro
				FileOutputStream fos = new FileOutputStream(file);
				//Guardar no ficheiro
				fos.write(baf.toByteArray());
				//Fechar stream
				fos.flush();
		        fos.close();
		        is.close();
	       } catch (IOException e) {
					e.printStackTrace();
	       } 
	 }

	public void openNavigator(Context con){
		// Opens directions to the event's coordinates; FLAG_ACTIVITY_NEW_TASK lets this start from
		// a non-Activity context.
		String url = "http://maps.google.com/maps?&daddr="+this.lat+","+this.lon;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		con.startActivity(intent);
	}

	public String getTextToShare(){
		// Joins title, content, place name, latitude and longitude, with a blank line between the
		// groups.
		return this.title+"\n"+this.content+"\n\n"+this.mapa_local+"\n\n"+this.lat+"\n"+this.lon;
	}
	
	public void addEventToCalendar(Context con){
		//Verificar se existe evento com o mesmo nome do titulo
		Uri event;
		// From FROYO on, the calendar provider authority is com.android.calendar; older builds use
		// the calendar authority.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ){
			event = Uri.parse("content://com.android.calendar/events");
		}else{
			event = Uri.parse("content://calendar/events");
		}
		
		// An event counts as already present when any calendar event has exactly the same title. A
		// device without a calendar provider gives no cursor.
		Cursor c = con.getContentResolver().query(
				event,
			new String[] { "title", "description", "dtstart", "dtend", "eventLocation" }, // Colunas a devolver
			"title=?", // Selecao
			new String[] { this.title }, // Valor selecao
			null // Ordenacao
		);
	
		// moveToFirst is true only if at least one event matched the title.
		if (c != null && c.moveToFirst()) {
			Toast.makeText(con, con.getResources().getString(R.string.EventoExistente), Toast.LENGTH_SHORT).show();
			
	
		}else{
        	// Opens the calendar editor prefilled instead of inserting directly, so the user
        	// confirms the event; times are passed in milliseconds.
        	Intent intent = new Intent(Intent.ACTION_EDIT);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("_id", this.id);            
            intent.putExtra("beginTime", this.postStartDate*1000);
            intent.putExtra("endTime", this.postEndDate*1000);
            intent.putExtra("allDay", false);
            intent.putExtra("hasAlarm", false);
            intent.putExtra("eventLocation", this.mapa_local);
            intent.putExtra("title", this.title);
            intent.putExtra("description", this.content);
           
            con.startActivity(intent);
		}
		// The cursor is closed in both branches, once the existing-event check is done.
		if (c != null)
			c.close();
	}
	
	public void Share(Context con){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, this.title);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, this.getTextToShare());
		con.startActivity(Intent.createChooser(sharingIntent, "Share via")); 
	}
	
	/**
	 * Offers only device accounts whose names look like e-mail addresses; with none, the chooser
	 * shows an empty list. The chosen account becomes the sender, and a second dialog then
	 * collects the recipient and the message.
	 */
	public void SendEmail(final Context context) {
		
		ConnectionDetector cd = new ConnectionDetector(context);
		// With no connection, only a toast is shown and no dialog opens.
		if( cd.isConnectingToInternet() ){
			//Verificar se existe conta de email configurada
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			final ArrayList<String> listItems=new ArrayList<String>();
		    Account[] accounts = AccountManager.get(context).getAccounts();
		    for (Account account : accounts) {
		        if (emailPattern.matcher(account.name).matches()) {
		            listItems.add(account.name);
		        }
		    }

		    final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setTitle(context.getResources().getString(R.string.ChooseEmailAccount));
		    builder.setCancelable(true);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
		        	final String mail_from = listItems.get(item);
		        	
		        	final View dialog_layout = LayoutInflater.from(context).inflate(R.layout.dialog_sendemail, null);
		        	AlertDialog.Builder FormMailDialog = new AlertDialog.Builder(context);
		        	
		        	FormMailDialog.setTitle(context.getResources().getString(R.string.FormTitle));		        	
		        	FormMailDialog.setView(dialog_layout);
		        	FormMailDialog.setCancelable(false);
		        	FormMailDialog.setNegativeButton(context.getResources().getString(R.string.Cancelar), new DialogInterface.OnClickListener(){
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.cancel();
		        		}
		        	});
		        	// The positive button gets a null listener and its real handler is attached
		        	// after show(). Tapping it with an empty recipient therefore keeps the form
		        	// open instead of dismissing it.
		        	final AlertDialog form = FormMailDialog.setPositiveButton(context.getResources().getString(R.string.Enviar), null).show();
		        	form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View v) {		        			
		        			
		        			EditText mailto = (EditText)dialog_layout.findViewById(R.id.etMailTo);
		        			EditText name= (EditText) dialog_layout.findViewById(R.id.etnamedialog);
		        			// The name field is hidden on each tap, and an empty string goes to
		        			// the builder in its place.
		        			name.setVisibility(View.GONE);
		        			EditText msg = (EditText)dialog_layout.findViewById(R.id.etmsgdialog);

		        				// Only an empty recipient is rejected; the text is not checked
		        				// against an address pattern here.
		        				if (mailto.getText().toString().compareTo("") != 0){
		        					SharedPreferences shared_preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		        					QueryBuilderSendEmail QBuilderEmail = new QueryBuilderSendEmail( 
		        						shared_preferences.getString("idIdioma", "pt"),
		        						context.getResources().getString(R.string.Key_device),
		        						Agenda.this.id,
		        						mailto.getText().toString(),
		        						mail_from,
		        						"",
		        						msg.getText().toString()
		        					);
		        					
		        					Toast.makeText(context, context.getResources().getString(R.string.AEnviar), Toast.LENGTH_SHORT ).show();
		        					EnviarEmailAsync SendBackground = new EnviarEmailAsync();
									// The request runs off the UI thread, and the form closes at
									// once without waiting for the reply.
									SendBackground.execute( context, QBuilderEmail);
									form.dismiss();
		        									
		        					
		        				} else {
		        					
		        					mailto.requestFocus();
		        					Toast.makeText(context, context.getResources().getString(R.string.PreencherCampoMailTo), Toast.LENGTH_SHORT ).show(); 
		        				}
		        			
		        		}
		        	});
		        	
		        }
		    });
		    builder.show();
		    
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.SemLigacao), Toast.LENGTH_SHORT ).show();
		}
	}
	/**
	 * Thin wrapper that builds a fresh AsyncTask for each send, since an AsyncTask instance can be
	 * executed only once.
	 */
	public class EnviarEmailAsync{
		
		public void execute( Context context, QueryBuilderSendEmail QBuilder ){
			new AsyncSendEmail( context, QBuilder ).execute();
		}
		
		public class AsyncSendEmail extends AsyncTask<Void, Void, String> {
			Context context;
			QueryBuilderSendEmail qsEmail;
			 
			public AsyncSendEmail( Context context, QueryBuilderSendEmail QueryBuilder ) {
				this.context = context;
				this.qsEmail = QueryBuilder;
			}
					
		    @Override
			protected String doInBackground(Void... params) {
		    	// The result is a status message: status 1 gives the success text and any other
		    	// number gives the failure text. A missing status, bad JSON or a null response
		    	// yields null.
		    	JSONObject json;
		    	
		    	 try{
		    		 JSONParserResponse jsonParserResponse = JSONParser.getJSONFromUrl(qsEmail.buildURL());
		    		 json = jsonParserResponse.getResultJSONObject();
		    		 
		    		 //Verificar se resposta foi com sucesso
				    	if ( json.has("status") ){
				    			
				    		// getString returns the status as text whether the server sent it as a
				    		// number or a string, and it is then parsed to an int.
				    		int status = Integer.parseInt(json.getString("status"));
				    		
				    		if ( status == 1 ){
						    	 return context.getResources().getString(R.string.EmailEnviadoSucesso);
				    		} else {
					    		 return context.getResources().getString(R.string.EmailNaoEnviado);
				    		}
						}
		    	    
				 
		    	 } catch (JSONException e) {
		    		 e.printStackTrace();
		    	} catch (NullPointerException e){
	    			e.printStackTrace();
 		    	}

		    	return null;
		    }

		    @Override
			protected void onPostExecute(String msg) {
		    	super.onPostExecute(msg);
		    	
		    	// A null result from the background step falls back to a fixed message.
		    	if ( msg != null ){
					Toast.makeText(context, msg, Toast.LENGTH_SHORT ).show();
		    	} else {
		    		Toast.makeText(context, "N\ufffdo foi possivel enviar o email", Toast.LENGTH_SHORT ).show();
		    	}
		    }
		}
		 
    }
	
	/**
	 * Parses the stored lat and lon strings, so the empty defaults make Double.parseDouble throw
	 * NumberFormatException. The Location provider names are only labels. distanceTo gives metres,
	 * which are converted here to kilometres; for example, 2500 m returns 2.5.
	 */
	public double distanceBetween (double lat1, double lon1){
		Location loc1 = new Location( this.title );
		loc1.setLatitude( Double.parseDouble(this.lat) );
		loc1.setLongitude( Double.parseDouble(this.lon) );
		
		Location loc2 = new Location( "returned" );
		loc2.setLatitude( lat1 );
		loc2.setLongitude( lon1 );
		
		//Distancia entre locais
		double distance = loc1.distanceTo(loc2);
		distance = distance / 1000;
		
		 return distance;
	}
}
