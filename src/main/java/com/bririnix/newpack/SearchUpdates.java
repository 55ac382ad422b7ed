/*
 * Asks a remote service for content updates for a language, device and municipality, and returns
 * only those that differ from what the local database records. execute() starts a background task:
 * onPreExecute notifies the listener, and doInBackground fetches and parses the JSON, sorts the
 * entries by function and compares each one with its local record. onPostExecute then hands the
 * listener that list, or null on a non-OK response or a null pointer. The outer fields are shared
 * with the task and cleared once it finishes.
 */
package com.bririnix.newpack;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renrenia.acts.JSONParser;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Actualizacoes;
import com.renrenia.querybuilders.QueryBuilderActualizacoes;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class SearchUpdates {

	/**
	 * Esta classe tem como objectivo efectuar a comparação dos conteudos locais com os remotos
	 */
	private Context mContext = null;
	private DBAdapter db = null;
	
	private String municipio = "";
	private String idioma = "en";
	private String device = "sample";
	private static final String CAPA_TAG = "CAPA_TAG";
	
	
	public SearchForUpdates searchAsync = null;
	SearchForUpdatesListener listener;
	
	public SearchUpdates(){}
	
	/**
	 * local becomes the query language; only this constructor creates the database adapter and
	 * sets the listener, so the no-argument one leaves both null.
	 */
	public SearchUpdates(Context context, String local, String municipio, final String device, SearchForUpdatesListener listener) {
		mContext = context;
		this.db = new DBAdapter(context);
		this.listener = listener;
		
		this.idioma = local;
		this.municipio = municipio;
		this.device = device;
	}
	
	public interface SearchForUpdatesListener {
		public void onFinishSearchingForUpdates(ArrayList<Actualizacoes> actualizacoes);
		public void onStartSearchingForUpdates();
	}
	
	public void execute(){
		searchAsync = new SearchForUpdates();
		searchAsync.execute();
	}
	

	/**
	 * Orders updates by their function value alone, so the returned list is grouped by function.
	 */
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes> {
		@Override
		public int compare(Actualizacoes o1, Actualizacoes o2) {
			return o1.getFuncao().compareTo(o2.getFuncao());
		}
	}
	
	public class SearchForUpdates extends AsyncTask<Void, Void, ArrayList<Actualizacoes>> {
		
		/**
		 * Collects new or changed entries and is returned whole once the response has been
		 * compared.
		 */
		private ArrayList<Actualizacoes> result = new ArrayList<Actualizacoes>();
		
		@Override
		protected void onPreExecute() {
			listener.onStartSearchingForUpdates();
		}

		@Override
		protected ArrayList<Actualizacoes> doInBackground(Void... params) {
			QueryBuilderActualizacoes actsQueryBuilder = new QueryBuilderActualizacoes(idioma, device,municipio);
			String appActualizacoesURL = actsQueryBuilder.buildURL();
			JSONParserResponse remoteActuResponse = JSONParser.getJSONFromUrl(appActualizacoesURL);
			JSONObject remoteActus = remoteActuResponse.getResultJSONObject();
			Log.i(CAPA_TAG, " STATUS CODE = " + remoteActuResponse.getStatusCode() + " !!! ");
			// Only HTTP 200 with a parsed body leads to comparison; any other status returns null
			// rather than an empty list, so the listener can tell a failed search from one with no
			// updates.
			if(remoteActuResponse.getStatusCode() == HttpURLConnection.HTTP_OK && remoteActus != null){
						try {
							ArrayList<Actualizacoes> remoteArrayActu = Actualizacoes.getAllRemote(remoteActus);
							Collections.sort(remoteArrayActu, new CompararActualizacoesFuncao());
							if (remoteArrayActu != null) {
								
								for(Actualizacoes aux : remoteArrayActu){
									 // Local lookup is by function and slug; a remote entry with
									 // no local match is added outright, while a matched one is
									 // added only when its checksum differs.
									 Actualizacoes internalActu = db.getActualizacao(aux.getFuncao(), aux.getSlug());
									 if(internalActu != null){
										 // Se já existe uma actualizacao para esta funcao
										 if(!internalActu.getChecksum().matches(aux.getChecksum())) result.add(aux);
										 
									 }
									 else{
										 // Senao tem actualizacao nenhuma registada passa diretamente a registar
										 result.add(aux);
									 }
										 
								}
								
							}
							else{
								// Esta condicao nunca deveria ser verificada
								 Log.e(CAPA_TAG, "Array Remote Actualizacoes == null logo diz que n\u00e3o existem actualizacoes");
							}
							
						} catch (NullPointerException e) {
							Log.e(CAPA_TAG, 	"Actualizaceos NullPointerException:  " + e.getLocalizedMessage());
							return null;
						}
						// no caso de tudo correr bem
						return result;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Actualizacoes> result) {
			// The listener gets the result before it is logged, including the null case.
			listener.onFinishSearchingForUpdates(result);
			Log.i(CAPA_TAG, "onFinishSearchingForUpdates");
			
			if (result != null) {
				Log.i(CAPA_TAG, " Actualizacoes existentes = " + result.size());
				
				for(Actualizacoes a : result){
					Log.d(CAPA_TAG, " Actualizacao " +
							 "Funcao: " + a.getFuncao() +
							 " checksum: " + a.getChecksum() + 
							 " idParent: " + a.getParentCategoryID() +
							 " Slug: " + a.getSlug());
				}
			}
			
			// Once these are cleared, a later execute() on this same instance would run with no
			// context or database and null query values.
			mContext = null;
			db = null;
			municipio = null;
			idioma = null;
	    	device = null;
		}
	}
	
	

}
