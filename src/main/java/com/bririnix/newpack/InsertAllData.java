/*
 * Downloads the municipality's update checksums, agenda and directory categories, agenda events
 * and three directory sections from a fixed list of seven URLs, and stores them in the local
 * SQLite database. execute starts an AsyncTask whose doInBackground first deletes the cached
 * agenda images. It then fetches each URL in turn and dispatches on marker substrings in the URL
 * to code that parses the JSON, bulk-inserts rows in a transaction and records that section's
 * checksum in the actualizacoes table. Progress reaches the listener as a percentage, and the
 * final status "OK" or "Error" arrives through onFinishInsertingData. The context, preferences and
 * DBAdapter set by the constructor are shared by all handlers and are cleared once the task
 * finishes.
 */
package com.bririnix.newpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.renrenia.acts.JSONParser;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Actualizacoes;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.AgendaCategorias;
import com.renrenia.objects.Directorio;
import com.renrenia.objects.DirectorioCategorias;
import com.renrenia.querybuilders.QueryBuilderActualizacoes;
import com.renrenia.querybuilders.QueryBuilderAgenda;
import com.renrenia.querybuilders.QueryBuilderAgendaCategorias;
import com.renrenia.querybuilders.QueryBuilderDirectorio;
import com.renrenia.querybuilders.QueryBuilderDirectorioCategorias;
import com.bririnix.caminha.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertAllData {

	/**
	 * Log tag used for every message written by this class.
	 */
	private static final String CAPA_TAG = "CAPA_TAG";

	////Agenda - marcadores nos URLs
	private static final String M_GET_CHECKSUM = "m_get_checksum";
	private static final String M_GET_AGENDA_CATEGORIES = "m_get_agenda_categories";
	private static final String M_GET_AGENDA = "m_get_agenda";

	////Directorio - marcadores nos URLs
	private static final String M_GET_DIRECTORIO_CATEGORIES = "m_get_directorio_categories";
	private static final String M_GET_DIRECTORIO = "m_get_directorio";
	/**
	 * Directory section slugs; each one is both part of a directory URL and the slug stored with
	 * that section's checksum row.
	 */
	private static final String ONDE_COMER = "onde-comer";
	private static final String ONDE_FICAR = "onde-ficar";
	private static final String O_QUE_FAZER = "o-que-fazer";


	/**
	 * Receives the start, progress and finish callbacks from the task; it is called without a null
	 * check, so a listener must be supplied.
	 */
	InsertAllDataListener listener = null;
	private Context mContext = null;
	/**
	 * Language value passed to every query builder in getArrayOfAllURLs.
	 */
	private String idioma = ""; 
	private SharedPreferences pref = null;
	private DBAdapter db = null;


	public InsertAllData(){

	}

	/**
	 * Only this constructor sets the context, preferences and DBAdapter; the task and every
	 * handler depend on them.
	 */
	public InsertAllData(Context ctx, InsertAllDataListener listener, String idioma){
		this.idioma = idioma;
		this.mContext = ctx;
		this.listener = listener;
		pref = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		db = new DBAdapter(mContext);
	}

	/**
	 * Holds the task started by execute so it can be reached from outside, for example to cancel
	 * it.
	 */
	public InsertAllAsync asyncTask = null;

	/**
	 * Each call creates a new task, because an AsyncTask instance can be executed only once.
	 */
	public void execute() {
		asyncTask = new InsertAllAsync();
		
		asyncTask.execute();
	}

	public interface InsertAllDataListener{
		/**
		 * Called on the main thread before any download starts.
		 */
		public abstract void onStartInsertingData();
		/**
		 * percentage runs from 0 to 100 across the six counted calls; see doInBackground for how
		 * it is derived.
		 */
		public abstract void onProgressStatusUpdate(double percentage);
		/**
		 * status is "OK" when every URL was processed, otherwise "Error".
		 */
		public abstract void onFinishInsertingData(String status);
	}


	public class InsertAllAsync extends AsyncTask<Void, Double, String> {

		@Override
		protected void onPreExecute() {
			listener.onStartInsertingData();
		}

		@Override
		protected String doInBackground(Void... params) {

			///limpar imagens 

			deleteAllImages(mContext);

			// Stays "Error" for every early return; only reaching the end of the URL loop turns it
			// into "OK".
			String result = "Error";

			//Para obter a %  
			double totalOfCalls = 0, callsDone = 0;

			//Obter valores nas strings
			String municipio = mContext.getString(R.string.municipio);
			String keyDevice = mContext.getString(R.string.Key_device);

			// Seven URLs in fixed order: checksum, agenda categories, agenda, directory
			// categories, then the three directory sections. The checksum call does not advance
			// progress, so totalOfCalls becomes 7 - 1 = 6, and each other completed call adds
			// 100/6, about 16.67 percent.
			ArrayList<String> arrayURLs = getArrayOfAllURLs(keyDevice, municipio);
			//Obter quantidade de calls, para obter a %
			totalOfCalls = (arrayURLs.size() - 1);


			for (String url : arrayURLs) {
				// A non-200 status or a missing JSON object stops the whole run with "Error".
				// Sections inserted by earlier iterations stay stored, because each bulk insert
				// commits its own transaction.
				JSONParserResponse response = JSONParser.getJSONFromUrl(url);
				JSONObject json = response.getResultJSONObject();

				if (response.getStatusCode() != HttpURLConnection.HTTP_OK || json == null) {
					return result;
				}

				//parsing JSON
				try {

					// Branch order matters: the categories markers contain the plain agenda and
					// directorio markers, so they must be tested first. A URL that matches no
					// branch is skipped without error.
					if (url.contains(M_GET_CHECKSUM)) {
						//m_get_checksum
						try {
							handleActualizacoes(json);
						} catch (JSONException e) {
							Log.e(CAPA_TAG,"Error parsing json Actualizacoes: \n"+e.getLocalizedMessage());
							return "Error";
						}

					} else if (url.contains(M_GET_AGENDA_CATEGORIES)) {
						//m_get_agenda_categories
						try {
							handleAgendaCategories(json);
						} catch (JSONException e) {
							Log.e(CAPA_TAG,"Error parsing json AgendaCategories: \n"+e.getLocalizedMessage());
							return "Error";
						}

						//Update the progress
						callsDone++;
						try {
							publishProgress((callsDone * 100 / totalOfCalls));
						} catch (Exception e) {
							Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
							return "Error";
						}

					} else if (url.contains(M_GET_AGENDA) && url.contains(municipio)) {
						//m_get_agenda
						String checksum = "";
						// A missing checksum is stored as an empty string, whereas the category
						// handlers call getString directly, which throws and ends the run.
						if (json.has("checksum"))
							checksum = json.getString("checksum");

						// "posts" is required; if it is absent, the JSONException reaches the
						// outer catch and the run returns "Error".
						JSONArray postsArray = json.getJSONArray("posts");

						ArrayList<Agenda> allAgenda = new ArrayList<Agenda>();
						double subTotalOfAgendas = postsArray.length(), subCall = 0.0;
						
						// An empty posts array skips the loop, so the zero subTotalOfAgendas is
						// never used as a divisor.
						for(int i=0;i<postsArray.length();i++){
							allAgenda.add(new Agenda(postsArray.getJSONObject(i)));
							
							//actualizar a % 
							subCall++;
							// Worked example: with six calls and callsDone at 1, after 25 of 50
							// posts the value is 25/50/6*100 + 100/6 = 8.33 + 16.67 = 25 percent.
							// Finishing the call raises callsDone to 2, giving 33.33.
							double percentagem = (subCall / subTotalOfAgendas / totalOfCalls * 100)
									+ callsDone*100/totalOfCalls;
							try {
								publishProgress(percentagem);
							} catch (Exception e) {
								Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
								return "Error";
							}
						}
						
						//Insert into Database
						bulkInsertAgenda(allAgenda);

						///insert da actualizacao na base de dados
						if (db.getActualizacao("agenda_chksum", "") != null) {
							// A single checksum row keyed "agenda_chksum" with an empty slug is
							// updated if present, otherwise inserted.
							Log.d(CAPA_TAG,"Update da actualizacao - Agenda");
							db.updateActualizacoes(checksum, "", "agenda_chksum");
						} else {
							Log.d(CAPA_TAG,"Insert da actualizacao - Agenda");
							db.addActualizacoes("agenda_chksum", checksum, "",
									"");
						}

						//Update the progress
						callsDone++;
						try {
							publishProgress(100*callsDone/totalOfCalls);
						} catch (Exception e) {
							Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
							return "Error";
						}

					} else if (url.contains(M_GET_DIRECTORIO_CATEGORIES)) {
						//m_get_directorio_categories
						try {
							handleDirectorioCategories(json);
						} catch (JSONException e) {
							Log.e(CAPA_TAG,"Error parsing json DirectorioCategories: \n"+e.getLocalizedMessage());
							return "Error";
						}

						//Update the progress
						callsDone++;
						try {
							publishProgress((callsDone * 100 / totalOfCalls));
						} catch (Exception e) {
							Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
							return "Error";
						}

					} else if (url.contains(M_GET_DIRECTORIO)
							&& (url.contains(ONDE_COMER)
									|| url.contains(ONDE_FICAR) 
									|| url.contains(O_QUE_FAZER))) {
						//m_get_directorio
						try {
							// slug is set after the insert from whichever section marker the URL
							// contains, so each section keeps its own checksum row.
							String slug = "";
							String checksum = "";
							if (json.has("checksum"))
								checksum = json.getString("checksum");

							JSONArray postsArray = json.getJSONArray("posts");

							ArrayList<Directorio> allDirectorio = new ArrayList<Directorio>();
							double subTotalOfDirectorios = postsArray.length(), subCall = 0.0;

							for(int i=0;i<postsArray.length();i++){
								allDirectorio.add(new Directorio(postsArray.getJSONObject(i)));
								//actualizar a % 
								subCall++;
								// Same formula as the agenda branch: a fraction of one call's
								// 100/6 share, added to the share of the calls already done.
								double percentagem = (subCall / subTotalOfDirectorios / totalOfCalls * 100)
										+ callsDone*100/totalOfCalls;
								try {
									publishProgress(percentagem);
								} catch (Exception e) {
									Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
									return "Error";
								}
							}

							//Insert into Database
							bulkInsertDirectorio(allDirectorio);

							//verificar em que categoria do directorio está na lista do
							//new url builder

							if (url.contains(ONDE_COMER))
								slug = ONDE_COMER;
							else if (url.contains(ONDE_FICAR))
								slug = ONDE_FICAR;
							else if (url.contains(O_QUE_FAZER))
								slug = O_QUE_FAZER;

							Log.d(CAPA_TAG, "Actualizacao - Directorio ".concat(slug));

							///insert da actualizacao na base de dados
							if (db.getActualizacao("directorio_chksum", slug) != null) {
								// The lookup and both writes are keyed by "directorio_chksum" plus
								// the slug, giving one row for each of the three sections.
								Log.d(CAPA_TAG, "Update da actualizacao - Directorio");
								db.updateActualizacoes(checksum, slug, "directorio_chksum");
							} else {
								Log.d(CAPA_TAG, "Insert da actualizacao - Directorio");
								// The slug is passed as both the third and the fourth argument of
								// addActualizacoes.
								db.addActualizacoes("directorio_chksum", checksum, slug, slug);
							}

							//Update the progress
							callsDone++;
							try {

								publishProgress(100*callsDone/totalOfCalls);
							} catch (Exception e) {
								Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
							}
						} catch (JSONException e) {
							Log.e(CAPA_TAG,"Error parsing json Directorio Onde Comer, Onde Ficar e O que fazer: \n"+e.getLocalizedMessage());
							return "Error";
						}
					}

				} 
				catch (JSONException e) {
					Log.e(CAPA_TAG,"Error parsing json Agenda: \n"+e.getLocalizedMessage());
					return "Error";
				}
			}

			// Reached only when all seven URLs were fetched and parsed.
			result = "OK";
			return result;
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			try {
				// values[0] is the single percentage passed to publishProgress.
				listener.onProgressStatusUpdate(values[0]);
			} catch (Exception e) {
				Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
				// If the listener throws, the task is cancelled. AsyncTask then calls onCancelled
				// instead of onPostExecute, so onFinishInsertingData is not called for this run.
				this.cancel(true);
			}

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				listener.onFinishInsertingData(result);
			} catch (Exception e) {
				Log.e(CAPA_TAG,"Error Ao tentar publishProgress: \n"+e.getLocalizedMessage());
				this.cancel(true);
			}
			///limpar as variaves
			pref = null;
			// After this, handlers and downloadImage can no longer run on this instance; another
			// run needs a new InsertAllData.
			db = null;
			mContext = null;	
		}

	}

	/**
	 * Downloads requestUrl into a file named filename in the app's private files directory, and
	 * propagates any IOException to the caller.
	 */
	private void downloadImage(String filename, String requestUrl)
			throws IOException {
		File dir = mContext.getFilesDir();
		File directory = dir.getAbsoluteFile();
		if (!directory.exists()) {
			directory.mkdirs();
		}

		// Only spaces are percent-encoded; all other characters reach URL unchanged.
		requestUrl = requestUrl.replaceAll(" ", "%20");

		InputStream input;
		URL url = new URL(requestUrl);
		File file = new File(directory, filename);
		URLConnection ucon = url.openConnection();

		input = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(input);
		// Bytes are read one at a time into a growable buffer that starts at 50 bytes, so the
		// whole image is held in memory before the file is written.
		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}

		// A file that already has this name is overwritten.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(baf.toByteArray());
		fos.close();

		input.close();
	}

	/**
	 * Orders by getFuncao using String.compareTo, which is lexicographic and case-sensitive.
	 */
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes> {
		@Override
		public int compare(Actualizacoes x, Actualizacoes y) {
			//ordenar pela funcao
			String xFuncao = x.getFuncao();
			String yFuncao = y.getFuncao();

			return xFuncao.compareTo(yFuncao);
		}
	}

	private void handleActualizacoes(JSONObject actualizacoesJSON) throws JSONException{
		
		Collections.sort(Actualizacoes.getAllRemote(actualizacoesJSON), new CompararActualizacoesFuncao());

		//Gravar a img de no-image no sharedpreferences
		if (actualizacoesJSON.has("no_img")) {
			// Stores the placeholder image URL under "url_noimage"; commit writes synchronously,
			// and this code runs on the background thread.
			pref.edit().putString("url_noimage",actualizacoesJSON.getString("no_img")).commit();
		}

		// Guardar lat e lon municipio
		if (actualizacoesJSON.has("municipio")) {
			JSONArray municipio = actualizacoesJSON.getJSONArray("municipio");

			// Every entry that has both lat and lon overwrites the stored pair, so the last such
			// entry wins; entries missing either value are ignored.
			for (int i = 0; i < municipio.length(); i++) {
				JSONObject mun = municipio.getJSONObject(i);
				if (mun.has("lat") && mun.has("lon")) {
					pref.edit().putString("lat_municipio",mun.getString("lat")).commit();
					pref.edit().putString("lon_municipio",mun.getString("lon")).commit();
				}
			}

		}
	}

	/**
	 * Parses every post into AgendaCategorias and writes them in one transaction, then records
	 * "checksum" under "agenda_categorias_chksum". A missing "posts" throws before any insert; a
	 * missing "checksum" throws after the rows are already stored.
	 */
	private void handleAgendaCategories(JSONObject agendaCategoriasJSON) throws JSONException{
		ArrayList<AgendaCategorias> agendaCategorias = new ArrayList<AgendaCategorias>();

		JSONArray postsArray = agendaCategoriasJSON.getJSONArray("posts");

		for (int i = 0; i < postsArray.length(); i++) {
			JSONObject post = postsArray.getJSONObject(i);
			agendaCategorias.add(new AgendaCategorias(post));
		}

		bulkInsertAgendaCategories(agendaCategorias);
		///Insert/update da actualizacao na base de dados
		if (db.getActualizacao("agenda_categorias_chksum", "") != null) {
			Log.d(CAPA_TAG,"Update da actualizacao - agenda categoria");
			db.updateActualizacoes(agendaCategoriasJSON.getString("checksum"),
					"", "agenda_categorias_chksum");
		} else {
			Log.d(CAPA_TAG,"Insert da actualizacao - agenda categoria");
			db.addActualizacoes("agenda_categorias_chksum",
					agendaCategoriasJSON.getString("checksum"), "", "");
		}
	}
	
	/**
	 * Works like handleAgendaCategories, except that the categories are flattened so parents and
	 * their children go into the same table.
	 */
	private void handleDirectorioCategories(JSONObject directorioCategoriasJSON) throws JSONException{

		ArrayList<DirectorioCategorias> directorioCategorias = new ArrayList<DirectorioCategorias>();

		JSONArray postsArray = directorioCategoriasJSON.getJSONArray("posts");

		
		for(int i=0;i<(postsArray.length());i++){
			JSONObject post = postsArray.getJSONObject(i);
			DirectorioCategorias directorioCategoria = new DirectorioCategorias(post);
			directorioCategorias.add(directorioCategoria);
			// Only direct children are appended, each right after its parent; this loop does not
			// walk a child's own children.
			if(directorioCategoria.getArrayCategorias().size()>0){
				for(DirectorioCategorias child : directorioCategoria.getArrayCategorias()){
					directorioCategorias.add(child);
				}
			}

		}

		bulkInsertDirectorioCategories(directorioCategorias);
		///insert da actualizacao na base de dados
		if(db.getActualizacao("directorio_categorias_chksum", "")!=null){
			Log.d(CAPA_TAG, "Update da actualizacao - directorio categoria");
			db.updateActualizacoes(directorioCategoriasJSON.getString("checksum"), "", "directorio_categorias_chksum");
		} else {
			Log.d(CAPA_TAG, "Insert da actualizacao - directorio categoria");
			db.addActualizacoes("directorio_categorias_chksum", directorioCategoriasJSON.getString("checksum"), "", "");
		}
	}
	

	/**
	 * INSERT OR REPLACE makes a rerun overwrite rows that conflict on a unique key. The statement
	 * is compiled once and rebound for each row inside a single transaction.
	 */
	private void bulkInsertAgendaCategories(ArrayList<AgendaCategorias> agendaCategorias){
		db.open();
		SQLiteStatement statement = db
				.getDataBase()
				.compileStatement(
						"INSERT OR REPLACE INTO agenda_categorias"
								+ "(_idAgenda_categorias, name_ac, slug_agendac) "
								+ "VALUES (?,?,?);");
		// setTransactionSuccessful before endTransaction commits the inserts; without it,
		// endTransaction rolls them back.
		db.getDataBase().beginTransaction();
		for (AgendaCategorias ac : agendaCategorias) {
			statement.clearBindings();
			statement.bindLong(1, ac.id);
			statement.bindString(2, ac.name);
			statement.bindString(3, ac.slug);

			statement.execute();
		}
		db.getDataBase().setTransactionSuccessful();
		db.getDataBase().endTransaction();
		// The database is opened and closed around each bulk insert, so no connection stays open
		// between calls.
		db.close();
	}

	private void bulkInsertDirectorioCategories(ArrayList<DirectorioCategorias> directorioCategorias){
		db.open();
		SQLiteStatement statement = db.getDataBase().compileStatement("INSERT OR REPLACE INTO directorio_categorias"
				+ "(_idDirectorioCategorias, name_dc, slug_dc, idParent_dc) "
				+ "VALUES (?,?,?,?);");

		db.getDataBase().beginTransaction();
		for (DirectorioCategorias dc : directorioCategorias){

			statement.clearBindings();
			statement.bindLong(1, dc.id);
			statement.bindString(2, dc.name);
			statement.bindString(3, dc.slug);
			// idParent is bound as given, which links each flattened child row to its parent in
			// the same table.
			statement.bindLong(4, dc.idParent);

			statement.execute();
		}
		db.getDataBase().setTransactionSuccessful();
		db.getDataBase().endTransaction();
		db.close();
	}

	private void bulkInsertAgenda(ArrayList<Agenda> agendas){
		db.open();
		SQLiteStatement statement = db
				.getDataBase()
				.compileStatement(
						"INSERT OR REPLACE INTO agenda"

								+ "(_idAgenda, title_A, content_a, postStartDate_a, postEndDate_a, lat_a, lon_a, local_a, thumb_a, row_checksum_a) "
								+ "VALUES (?,?,?,?,?,?,?,?,?,?);");

		// Link table that pairs each agenda id with its category ids.
		SQLiteStatement statementLista = db
				.getDataBase()
				.compileStatement(
						"INSERT OR REPLACE INTO lista_categorias_agenda"
								+ "(idAgenda_lista, idAC_lista) "
								+ "VALUES (?,?);");

		db.getDataBase().beginTransaction();
		for (Agenda a : agendas) {
			statement.clearBindings();
			statement.bindLong(1, a.id);
			statement.bindString(2, a.title);
			statement.bindString(3, a.content);
			statement.bindLong(4, a.postStartDate);
			statement.bindLong(5, a.postEndDate);
			statement.bindString(6, a.lat);
			statement.bindString(7, a.lon);
			statement.bindString(8, a.mapa_local);
			statement.bindString(9, a.thumb);
			statement.bindString(10, a.row_checksum);

			statement.execute();

			//inserir as categorias
			for (int ac : a.idAgenda_categorias) {

				statementLista.clearBindings();

				statementLista.bindLong(1, a.id);
				statementLista.bindLong(2, ac);

				statementLista.execute();
			}

		}
		db.getDataBase().setTransactionSuccessful();
		db.getDataBase().endTransaction();
		db.close();
	}
	
	private void bulkInsertDirectorio(ArrayList<Directorio> dirs){
		db.open();

		SQLiteStatement statement = db
				.getDataBase()
				.compileStatement(
						"INSERT OR REPLACE INTO directorio"
								+ "(_idDirectorio, title_d, lat_d, lon_d, content_d, morada_d, telefone_d, email_d, website_d, thumb_d, " +
								"row_checksum_d, parent_category_slug) "
								+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?);");
		SQLiteStatement statementLista = db
				.getDataBase()
				.compileStatement(
						"INSERT OR REPLACE INTO lista_categorias_directorio"
								+ "(_idDirectorio_lista, _idDC_lista) "
								+ "VALUES (?,?);");

		db.getDataBase().beginTransaction();
		for (Directorio d : dirs) {
			statement.clearBindings();
			statement.bindLong(1, d.idDirectorio);
			statement.bindString(2, d.title);
			statement.bindString(3, d.lat);
			statement.bindString(4, d.lon);
			statement.bindString(5, d.content);
			statement.bindString(6, d.morada);
			statement.bindString(7, d.telefone);
			statement.bindString(8, d.email);
			statement.bindString(9, d.website);
			statement.bindString(10, d.thumb);
			statement.bindString(11, d.row_checksum);
			statement.bindString(12, d.parentSlug);

			statement.execute();

			//inserir as categorias
			for (String dc : d.directorioCategoriasSlugs) {
				statementLista.clearBindings();

				statementLista.bindLong(1, d.idDirectorio);
				statementLista.bindString(2, dc);

				statementLista.execute();
			}

		}
		db.getDataBase().setTransactionSuccessful();
		db.getDataBase().endTransaction();
		db.close();

	}

	/**
	 * The list order sets the processing order; the checksum URL comes first and is the only one
	 * not counted toward progress.
	 */
	private ArrayList<String> getArrayOfAllURLs(String keyDevice, String municipio){
		ArrayList<String> returnArray = new ArrayList<String>();

		///Actualizacoes
		QueryBuilderActualizacoes actQuery = new QueryBuilderActualizacoes(idioma, keyDevice, municipio);
		returnArray.add(actQuery.buildURL());

		///Agenda Categorias
		QueryBuilderAgendaCategorias acQuery = new QueryBuilderAgendaCategorias(idioma, keyDevice, municipio);
		returnArray.add(acQuery.buildURL());

		////Agenda
		returnArray.add(new QueryBuilderAgenda(idioma, keyDevice, municipio).buildURL());

		////Directorio Categorias
		returnArray.add(new QueryBuilderDirectorioCategorias(idioma, keyDevice, municipio).buildURL());

		////Directorio - Onde Comer
		returnArray.add(new QueryBuilderDirectorio(idioma, keyDevice, municipio, ONDE_COMER).buildURL());

		//Directorio - onde ficar
		returnArray.add(new QueryBuilderDirectorio(idioma, keyDevice, municipio, ONDE_FICAR).buildURL());

		//Directorio - o que fazer
		returnArray.add(new QueryBuilderDirectorio(idioma, keyDevice, municipio, O_QUE_FAZER).buildURL());

		return returnArray;
	}

	/**
	 * Empties the agenda image directory given by Agenda.getFilePathImageAgenda; doInBackground
	 * calls this at the start of each run.
	 */
	private void deleteAllImages(Context ctx){
		
		String pathFilename = Agenda.getFilePathImageAgenda(ctx);
		Log.d(CAPA_TAG,"Path: "+pathFilename);
		File directory = new File(pathFilename);
		// listFiles returns null when the path does not exist or is not a directory, and the
		// method then ends without error.
		File[] files = directory.listFiles();
		//a pasta pode ainda nao existir
		if (files == null) {
			return;
		}
		
		Log.d(CAPA_TAG,"Size: ".concat(files.length+""));
		for (int i = 0; i < files.length; i++) {
			Log.d(CAPA_TAG,"FileName:".concat(files[i].getName()));
			// Each entry is deleted with File.delete, which removes files but only empty
			// subdirectories.
			files[i].delete();
		}
	}

	/**
	 * Collects every Directorio and Agenda in the local database whose image file lookup returns
	 * null. The list mixes both types, so callers must check each element's class.
	 */
	private ArrayList<Object> missingImages(){
		Log.d(CAPA_TAG, " Entrou no Missing Images ");
		ArrayList<Object> returnarray = new ArrayList<Object>();

		for(Directorio dir : db.getAllDirectorios()){
			if(dir.getFileImageDirectorio(mContext) == null){
				returnarray.add(dir);
			}
		}

		for(Agenda agenda : db.getLocalAgenda()){
			if(agenda.getFileImageAgenda(mContext) == null){
				returnarray.add(agenda);
			}
		}

		return returnarray;
	}	
}
