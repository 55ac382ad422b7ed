package com.bririnix.newpack;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renrenia.acts.JSONParser;
import com.renrenia.objects.Idioma;
import com.renrenia.querybuilders.QueryBuilderIdioma;
import com.bririnix.caminha.R;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe responsavel por efectuar o download da lista dos idiomas disponiveis.
 */
public class InsertIdiomasData extends Observable {

	/**
	 * Held only until the download finishes; onPostExecute sets it to null once observers are
	 * notified.
	 */
	private Context mContext = null;
	private String url = "";
	AsyncIdiomas getIdiomasAsync = null;
	
	public InsertIdiomasData () {		
	}
	
	public InsertIdiomasData (Context context) {	
		this.mContext = context;
		// The list request is always built with "pt", whatever language the device or user has
		// chosen.
		QueryBuilderIdioma qBIdioma = new QueryBuilderIdioma("pt", this.mContext.getResources().getString(R.string.Key_device));
		url = qBIdioma.buildURL();
	}

	public void execute () {

		getIdiomasAsync = new AsyncIdiomas();
		getIdiomasAsync.execute(url);
	}

	/**
	 * Observers receive the result in onPostExecute, on the UI thread. A null result means the
	 * server answered but without usable "posts" and "description" arrays. An empty list means no
	 * response object came back at all.
	 */
	public class AsyncIdiomas extends AsyncTask<String, Void, ArrayList<Idioma>> {

		@Override
		protected ArrayList<Idioma> doInBackground(String... params) {

			JSONParserResponse jsonResp = JSONParser.getJSONFromUrl(params[0]);
			ArrayList<Idioma> arrayIdiomas = new ArrayList<Idioma>();
			
			if (jsonResp != null)  {

				JSONObject json_response = jsonResp.getResultJSONObject();
				
				if (json_response != null) {			

					JSONArray jArrayPost = null;
					JSONArray jArrayDescription = null;

					try {

						// "posts" holds the language ids and "description" the labels shown to the
						// user. The two arrays are paired by index.
						jArrayPost = (json_response.has("posts") ? json_response.getJSONArray("posts") : null);
						jArrayDescription = (json_response.has("description") ? json_response.getJSONArray("description") : null);

						if (jArrayPost != null && jArrayDescription != null) {
							
							String idi = "";
							String desc = "";
							
							for(int i = 0; i < jArrayPost.length(); i++){				

								idi = jArrayPost.getString(i);
								// Index i of "description" must describe the same language as
								// index i of "posts".
								desc = jArrayDescription.getString(i);

								arrayIdiomas.add(new Idioma(idi, desc));	
							}
						}
						else {
							// A response without "posts" or "description" is reported as null, not
							// as an empty list.
							arrayIdiomas = null;
						}

					} catch (JSONException e) { e.printStackTrace(); arrayIdiomas = null; }

				}
				else {
					arrayIdiomas = null;
					Log.e("CAPA_TAG"," JSON IDIOMAS == null ");
				}			
			}
			// If jsonResp itself was null, the list is still empty here rather than null, so
			// observers get an empty list.
			return arrayIdiomas;
		}

		@Override
		protected void onPostExecute(ArrayList<Idioma> arrayIdiomas) {

			// notifyObservers does nothing unless setChanged was called first.
			setChanged();
			Log.d("CAPA_TAG", " OBSERVER Notofied "); 
			notifyObservers(arrayIdiomas);
			mContext = null;	
			
		}
	}

}
