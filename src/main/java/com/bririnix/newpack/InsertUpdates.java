/*
 * Brings local SQLite content in line with a list of JSON feeds on a background thread. Every url
 * is fetched first, and all responses must succeed before any is applied. Each response is then
 * routed by substrings of its url to agenda categories, agenda posts, directorio categories or
 * directorio posts. Category feeds replace their table and set a flag that makes later post feeds
 * of the same kind replace their rows; without that flag, posts are diffed against stored rows by
 * id and row checksum. Each feed's checksum is saved as an Actualizacoes record, and progress
 * percentages and a final "OK" or "Error" go to an InsertUpdatesListener.
 */
package com.bririnix.newpack;

import android.content.Context;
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
import java.util.Comparator;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertUpdates {

	/**
	 * Tag shared by every log message in this class.
	 */
	private static final String CAPA_TAG = "CAPA_TAG";

	/**
	 * Substrings looked for in each url to choose how its response is handled; "m_get_agenda" is
	 * also a prefix of the categories name below, and the same holds for directorio.
	 */
	private static final String M_GET_AGENDA = "m_get_agenda";
	private static final String M_GET_DIRECTORIO = "m_get_directorio";
	
	private static final String M_GET_AGENDA_CATEGORIES = "m_get_agenda_categories";	
	private static final String M_GET_DIRECTORIO_CATEGORIES = "m_get_directorio_categories";
	
	/**
	 * Section slugs; a directorio url's section is the first of these it contains, tested in the
	 * order onde-comer, onde-ficar, o-que-fazer, and it keys both the stored rows and their
	 * checksum record.
	 */
	private final static String ONDE_COMER = "onde-comer";
	private final static String ONDE_FICAR = "onde-ficar";
	private final static String O_QUE_FAZER = "o-que-fazer";
	
	/**
	 * Entries queued from the url being processed: Agenda or Directorio objects, and in the agenda
	 * diff path the thumb strings. It is cleared after each url succeeds, so rollbackImages only
	 * sees entries from the url that failed.
	 */
	private ArrayList<Object> imagesArray = new ArrayList<Object>();
	private ArrayList<String> urls = null;
	private DBAdapter db = null;
	private Context mContext = null;
	
	/**
	 * Set when a categories url is processed and never reset, so it changes how post urls are
	 * handled only if they come later in the list, and in every later execute on this instance.
	 */
	private boolean hasDirCat = false;
	private boolean hasAgendaCat = false;
	
	/**
	 * Replaced by each call to execute.
	 */
	public InsertUpdatesAsync asyncTask = null;
    
	InsertUpdatesListener listener;

	/**
	 * Leaves urls, db, mContext and listener null.
	 */
	public InsertUpdates() {
	}

	/**
	 * One DBAdapter is built here and shared by every method of this instance; bulk inserts open
	 * and close it around their transactions.
	 */
	public InsertUpdates(ArrayList<String> url, Context context, InsertUpdatesListener mListener) {
		listener = mListener;
		urls = url;
		mContext = context;
		db = new DBAdapter(mContext);
	}

	/**
	 * An AsyncTask instance can run only once, so each call builds a new one; tasks started from
	 * the same instance share its fields and flags.
	 */
	public void execute() {
		asyncTask = new InsertUpdatesAsync();
		asyncTask.execute();
	}

	/**
	 * Callbacks run on the UI thread because they are invoked from the task's onPreExecute,
	 * onProgressUpdate and onPostExecute.
	 */
	public interface InsertUpdatesListener {
		public void onStartInsertingUpdates();
		public void onProgressInsertingUpdates(String progressMsg);
		public void onFinishInsertingUpdates(String finalMsg);
	}

	/**
	 * No parameters; progress values are whole-number percentage strings, and the result is "OK"
	 * or "Error". Only doInBackground runs off the UI thread.
	 */
	public class InsertUpdatesAsync extends AsyncTask<Void, String, String> {

		/**
		 * Stays "OK" unless a step fails; doInBackground returns it when the url loop ends.
		 */
		private String result = "OK";
		
		@Override
		protected void onPreExecute() {
			listener.onStartInsertingUpdates();
		}
		
		@Override
		protected String doInBackground(Void... args) {
			
			// total is the url count and progress the number of urls fully applied; both are
			// doubles so the percentage divisions below keep their fractions.
			double total = 0.0;
			double progress = 0.0;
           
            // A null or empty list skips all work and the task finishes with "OK".
            if (urls != null && urls.size() > 0) {

            	total = urls.size();
            	
            	ArrayList<JSONObject> jsonArray = new ArrayList<JSONObject>();
               
            	// All fetches run before any database write; the first response that is not HTTP
            	// 200 or has no parsed object ends the run with "Error", so a partial set of feeds
            	// is never applied.
            	for (String url_temp : urls) {
            	                                    	
                	JSONParserResponse response = JSONParser.getJSONFromUrl(url_temp);
                	
                	JSONObject jsonObj = response.getResultJSONObject();
                	
                	if (response.getStatusCode() == HttpURLConnection.HTTP_OK && jsonObj != null) {
                		jsonArray.add(jsonObj);
                	} else {
                		Log.d(CAPA_TAG, "Response code != 200 || jsonObject == null");
                		return "Error";
                	}

                }
                
                // Because the fetch loop returns on any failure, jsonArray holds exactly one
                // object per url in the same order, so index i pairs each response with its url.
                for (int i=0; i < jsonArray.size(); i++) {
                	
                	JSONObject jsonObject = jsonArray.get(i);
                	
                	String urlTemp = urls.get(i);
                	
                	// A url matching none of the branches below is skipped and does not advance
                	// progress, so the last value published can stay below 100.
                	if (urlTemp != null && jsonObject != null) {
                		
                		// The categories checks must come before the plain agenda and directorio
                		// checks, since a categories url also contains the shorter name and would
                		// otherwise be handled as posts.
                		if (urlTemp.contains(M_GET_AGENDA_CATEGORIES)) {

                      	   try {
                      		   
                      		   // The flag is set before parsing, so it stays set even when
                      		   // handleAgendaCategories throws.
                      		   hasAgendaCat = true;
                                  handleAgendaCategories(jsonObject);
                                  progress += 1;
                                  
                                  try {
                                      // For example 2 of 4 urls done gives (2/4)*100, formatted as
                                      // "50".
                                      publishProgress(String.format("%.0f",(progress/total)*100));
                                  } catch (Exception e) {
                                      Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                                      result = "Error";
                                      return result;
                                  }
                      		   
                      	   } catch (JSONException e) {	   
                                Log.e(CAPA_TAG, "Error parsing json AgendaCategories: \n" + e.getLocalizedMessage());
                                result = "Error";
                                // break leaves the url loop, so later urls are not applied and
                                // "Error" is returned at the end.
                                break;
                           }
                			               		
                		}
            		
                		else if (urlTemp.contains(M_GET_AGENDA) && urlTemp.contains(mContext.getString(R.string.municipio))) {
                            	   
                        	   // Reached only for urls that contain m_get_agenda and also the text
                        	   // of R.string.municipio.
                        	   try {
                        		   
                        		   // A feed without "checksum" stores an empty checksum rather
                        		   // than failing.
                        		   String chkSum = "";
                        		   
                        		   if (jsonObject.has("checksum")) {
                        			   chkSum = jsonObject.getString("checksum");
                        		   }
                        		   
                        		   // getJSONArray throws JSONException when "posts" is missing,
                        		   // which the catch below handles with a rollback.
                        		   JSONArray jArray = jsonObject.getJSONArray("posts");
                        		   
                				   int totalItems = jArray.length();
                 					            					
                				   ArrayList<Agenda> items = new ArrayList<Agenda>();
                				   
                				   // progress within this url's items
                				   double itemsProgress = 0.0;
                				   
                				   // With categories loaded earlier, every post is queued, and
                				   // bulkInsertAgenda empties the table first; no per-item
                				   // progress is published on this path.
                				   if (hasAgendaCat) {
                    					
                    					for (int k = 0; k < totalItems; k++) {
                    						
                    						Agenda item = new Agenda(jArray.getJSONObject(k));
                        					
                    						items.add(item);	
                    						
                    						imagesArray.add(item);

								   }
                						
                				   } else {
                					   
                					//vamos verificar que items da Agenda ainda existem na db e se houver algum ou varios que já nao esteja a ser referenciado/a pelo JSON entao devemos apaga-lo/os!!!
                						
                					List<Agenda> localAgenda = db.getLocalAgenda();
                						
                					// Removes stored rows whose id no longer appears in the feed;
                					// the feed entries are parsed again for each stored row.
                					for (Agenda item : localAgenda ){
                						
                						boolean found = false;
                						
                						for (int k = 0; k < totalItems; k++) {
                							
                							Agenda item2 = new Agenda(jArray.getJSONObject(k));
                							
                							if (item2.id == item.id) {
                								found = true;
                								break;
                							}
                							
                						}
                						
                						if (!found) {
											db.deleteAgenda(item,mContext);
										}
                					}
                					
                					// Trace: stored ids {1,2,3}, feed ids {2,3,4} with 3 changed.
                					// Row 1 was deleted above, 2 is skipped, 3 is deleted and
                					// queued, 4 is queued, so bulkInsertAgenda receives [3,4].
                					for (int k = 0; k < totalItems; k++) {
                						
                						Agenda item = new Agenda(jArray.getJSONObject(k));
                						
                						Agenda localItem = db.getAgenda(item.id);
                						
                						if (localItem != null) {
											
                							// A matching row checksum means the stored row is
                							// current and nothing is queued for it.
                							if (localItem.row_checksum.matches(item.row_checksum)){
                								//row já existe alem do mais nao deve ter sofrido alterações...
                								//passa ao prox...
                							
                							} else {
                																		
                								//Vamos actualizar o registo
                								db.deleteAgenda(localItem,mContext);
                							
                								items.add(item);	
                								imagesArray.add(item.thumb);

                							}
											
                						} else {
											
                							//Vamos adiciona-lo...
                							items.add(item);	
                							imagesArray.add(item.thumb);

										}
                							
											
                						itemsProgress += 1;
                             
                						try {
                							// Adds this url's share to the completed ones: with 4
                							// urls, 1 done and 5 of 10 items, (0.5/4)*100 + 25 =
                							// 37.5, formatted as "38". A feed with no items never
                							// enters this loop, so totalItems is never zero here.
                							publishProgress(String.format("%.0f",((itemsProgress/totalItems)/total)*100 + (progress*100/total)));
                						} catch (Exception e) {
                							Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                							result = "Error";
                							return result;
                						}
                							
                					}
                					
                				}
                				
                				// Writes only the queued rows, plus their category links.
                				bulkInsertAgenda(items);
            					
            					// The agenda checksum record uses an empty slug; it is updated
            					// when it exists and added otherwise.
            					Actualizacoes actualizacao = db.getActualizacao("agenda_chksum", "");
            					
            					if (actualizacao != null) {
            						
            						Log.d(CAPA_TAG, "Update da actualizacao - Agenda");
          	                    	      
            	                    db.updateActualizacoes(chkSum, "", "agenda_chksum");
            	                    
            					} else {

          	                    	Log.d(CAPA_TAG, "Insert da actualizacao - Agenda");
          	    	            	
            	                    db.addActualizacoes("agenda_chksum", chkSum, "","");
            	                    
            					}
            					
            					// Counted only after the rows and the checksum are saved.
            					progress += 1;
                                 
            					try {
                                     publishProgress(String.format("%.0f",(progress/total)*100));
            					} catch (Exception e) {
            						Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                                    result = "Error";
                                    return result;
                                }
                            	
            					// Clearing here keeps this url's entries out of a later url's
            					// rollback.
            					imagesArray.clear();
                      
                        	   } catch (JSONException e) {	   
                                   Log.e(CAPA_TAG, "Error parsing json Agenda: \n" + e.getLocalizedMessage());
                                   result = "Error";
                                   
                                   //vamos fazer um rollback as imagens inseridas...
                                   rollbackImages();
                                   
                                   // rollbackImages runs before the break, so it acts on entries
                                   // queued from this url only.
                                   break;
                            }
                		
            		
                		} else if (urlTemp.contains(M_GET_DIRECTORIO_CATEGORIES)) {

                            	   
                          	   try {
                          		   
                          		   // Set before parsing, so the flag stays set even if
                          		   // handleDirectorioCategories throws.
                          		   hasDirCat = true;
                                     handleDirectorioCategories(jsonObject);
                                     
                                     progress += 1;
                              
                                     try {
                                         publishProgress(String.format("%.0f",(progress/total)*100));
                                     } catch (Exception e) {
                                         Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                                         result = "Error";
                                         return result;
                                     }
                          		   
                          	   } catch (JSONException e) {
                                   Log.e(CAPA_TAG, "Error parsing json DirectorioCategories: \n" + e.getLocalizedMessage());
                                   result = "Error";
                                   break;
                               }

                		
                		} else if ((urlTemp.contains(M_GET_DIRECTORIO) && urlTemp.contains(ONDE_COMER)) || urlTemp.contains(ONDE_FICAR) || urlTemp.contains(O_QUE_FAZER)) {

                            	   
                        	   // Entered for a url containing m_get_directorio and onde-comer, or
                        	   // for any url containing onde-ficar or o-que-fazer.
                        	   try {
                        		   
                                   String chkSum = "";
                                  
                        		   if (jsonObject.has("checksum")) {
                        			   chkSum = jsonObject.getString("checksum");
                        		   }
                        		   
                        		   JSONArray jArray = jsonObject.getJSONArray("posts");
                        		   
                				   int totalItems = jArray.length();
                 					            					
                				   ArrayList<Directorio> items = new ArrayList<Directorio>();
                				   
                				   // progress within this url's items
                				   double itemsProgress = 0.0;
                				   
                					// With directorio categories loaded, every post is queued with
                					// per-item progress, and bulkInsertDirectorio then clears this
                					// section's stored rows first.
                					if (hasDirCat) {
										
                						for (int k = 0; k < totalItems; k++) {
											
                							Directorio item = new Directorio(jArray.getJSONObject(k)); 
                				
                							items.add(item);
                						
                							imagesArray.add(item);
                							
                							itemsProgress += 1;
                                     
                							try {
                                                 publishProgress(String.format("%.0f",((itemsProgress/totalItems)/total)*100 + (progress*100/total)));
                							} catch (Exception e) {
                								Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                								result = "Error";
                								return result;
                							}
                                    	  
										}
                	
                					} else {
                						
                						// The section slug limits the comparison to stored rows of
                						// the same section, so feeds for other sections are left
                						// untouched.
                						String parentSlug = "";
                						
    									if (urlTemp.contains(ONDE_COMER)) {
    										parentSlug = ONDE_COMER;	
    									} else if (urlTemp.contains(ONDE_FICAR)) {
    										parentSlug = ONDE_FICAR;
    									} else if (urlTemp.contains(O_QUE_FAZER)) {
    										parentSlug = O_QUE_FAZER;
    									}
                						
                						//vamos verificar que items do Directorio ainda existem na db e se houver algum ou varios que já nao esteja a ser referenciado/a pelo JSON entao devemos apaga-lo/os!!!
                            						
                						List<Directorio> localDirectorio = db.getDirectoriosIDParent(parentSlug);
                            				
                						// Stored rows of this section absent from the feed are
                						// deleted; entries are matched by idDirectorio.
                						for (Directorio item : localDirectorio ){
                            					
                							boolean found = false;
                            					
                							for (int k = 0; k < totalItems; k++) {
                            						
                								Directorio item2 = new Directorio(jArray.getJSONObject(k));
                            						
                									if (item2.idDirectorio == item.idDirectorio) {
                										found = true;
                										break;
                									}
                            					
                							}
                							
                							if (!found) {
												db.deleteDirectorio(item,mContext);
											}
                						}
                						
                						// New rows are queued, rows with a changed checksum are
                						// deleted then queued, and unchanged rows are skipped.
                						for (int k = 0; k < totalItems; k++) {
                            				
                							Directorio item = new Directorio(jArray.getJSONObject(k));
                            				
                							Directorio dirObj = db.getDirectorio(item.idDirectorio);
                            				
                							if (dirObj != null) {
                								
                								if (dirObj.row_checksum.matches(item.row_checksum)){
                									//row já existe alem do mais nao deve ter sofrido alterações...
                									//passa ao prox...
                                            	
                								} else {
                                            		
                									//Vamos actualizar o registo
                									db.deleteDirectorio(dirObj,mContext);
                                            	
                									items.add(item);	
                									imagesArray.add(item);

                								}
                								
												
                							} else {
												
                								//Vamos adiciona-lo...
                								items.add(item);	
                								imagesArray.add(item);
												
											}
                            				
												
                							itemsProgress += 1;
                                     
                							try {
                                                 publishProgress(String.format("%.0f",((itemsProgress/totalItems)/total)*100 + (progress*100/total)));
                							} catch (Exception e) {
                								Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                								result = "Error";
                								return result;
                							}
                                        	
                						}
                        			
                					}

                					// The slug is worked out again here because the value above
                					// exists only in the diff branch, and both paths need it for
                					// insert and checksum.
                					String parentSlugDirectorio = "";
            						
 									if (urlTemp.contains(ONDE_COMER)) {
 										parentSlugDirectorio = ONDE_COMER;	
 									} else if (urlTemp.contains(ONDE_FICAR)) {
 										parentSlugDirectorio = ONDE_FICAR;
 									} else if (urlTemp.contains(O_QUE_FAZER)) {
 										parentSlugDirectorio = O_QUE_FAZER;
 									}
                					
                					bulkInsertDirectorio(items,parentSlugDirectorio);
            					
            					// Keyed by section slug, so each of the three sections keeps its
            					// own checksum record.
            					Actualizacoes actualizacao = db.getActualizacao("directorio_chksum", parentSlugDirectorio);
            					
            					if (actualizacao != null) {
            						
            						Log.d(CAPA_TAG, "Update da actualizacao - Directorio");
          	                    	      
            	                    db.updateActualizacoes(chkSum, parentSlugDirectorio, "directorio_chksum");
            	                    
            					} else {

          	                    	Log.d(CAPA_TAG, "Insert da actualizacao - Directorio");
          	    	            	
            	                    db.addActualizacoes("directorio_chksum", chkSum, parentSlugDirectorio,parentSlugDirectorio);
            	                    
            					}
            					
            					progress += 1;
                                 
            					try {
                                     publishProgress(String.format("%.0f",(progress/total)*100));
            					} catch (Exception e) {
            						Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
                                    result = "Error";
                                    return result;
                                }
                                

            					imagesArray.clear();
                        		   
                        	   } catch (JSONException e) {
                                   // Same handling as the agenda catch: log, mark "Error", roll
                                   // back this url's entries and leave the url loop.
                                   Log.e(CAPA_TAG, "Error parsing json Directorios Onde Comer: \n" + e.getLocalizedMessage());
                                   result = "Error";

                                   //vamos fazer um rollback as imagens inseridas...
                                   rollbackImages();
                                   
                                   break;
                               }

                		
                		}
                		
                	} 
                	
                }
                
            }
            	
            // "OK" when every url was handled or none were given; "Error" after a break.
            return result;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			
			// An exception from the listener cancels the task; AsyncTask then calls onCancelled
			// instead of onPostExecute, so the listener gets no finish callback.
			try {
				
				listener.onProgressInsertingUpdates(progress[0]);
				
			} catch (Exception e) {
				Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
				
				cancel(true);

			}
			
			
		}

		@Override
		protected void onPostExecute(String resultPostExecute) {
			// Receives "OK" or "Error" from doInBackground.
			try {
				listener.onFinishInsertingUpdates(resultPostExecute);
				
			} catch (Exception e) {
				Log.e(CAPA_TAG, "Error Ao tentar publishProgress: \n" + e.getLocalizedMessage());
				
				cancel(true);

			}
			
		}
		
	}
	
	//----------------Agenda Categories----------------------
	
	private void handleAgendaCategories(JSONObject jsonObject)throws JSONException {
		
		//parsing
		//deleteAgendaCatTable
		//db
		
		JSONArray jArray = jsonObject.getJSONArray("posts");
  	   
		// Missing "posts" has already thrown above, before any table is changed.
		int i = 0;
		
		ArrayList<AgendaCategorias> agendaCategorias = new ArrayList<AgendaCategorias>();
		
		// The table is emptied only after every category parsed, so a parse failure partway keeps
		// the stored categories; the thrown JSONException reaches doInBackground.
		while (i < jArray.length()) {
		
			AgendaCategorias agendaCategoria = new AgendaCategorias(jArray.getJSONObject(i));
							
			agendaCategorias.add(agendaCategoria);
	       
			i += 1;
		}
		
		// Emptying before inserting means categories removed from the feed do not survive.
		db.deleteAgendaCatTable();
		
		bulkInsertAgendaCategories(agendaCategorias);
		
		Actualizacoes actualizacao = db.getActualizacao("agenda_categorias_chksum", "");
		
		if (actualizacao != null) {
			
			Log.d(CAPA_TAG, "Update da actualizacao - agenda categoria");
      	                    	      
               // getString throws JSONException when "checksum" is absent; by then the new
               // categories are already stored.
               db.updateActualizacoes(jsonObject.getString("checksum"), "", "agenda_categorias_chksum");
               
		} else {
	                    	
			Log.d(CAPA_TAG, "Insert da actualizacao - agenda categoria");
		            	
               db.addActualizacoes("agenda_categorias_chksum", jsonObject.getString("checksum"), "","");
               
		}
		
	}
	
	/**
	 * One statement is compiled and rebound per row inside a single transaction, committed by
	 * setTransactionSuccessful before endTransaction. INSERT OR REPLACE keeps the last entry for a
	 * repeated id, and bindString rejects null, so name and slug must be set.
	 */
	private void bulkInsertAgendaCategories(ArrayList<AgendaCategorias> agendaCategorias){
		
		db.open();
		
		SQLiteStatement insert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO agenda_categorias(_idAgenda_categorias, name_ac, slug_agendac) VALUES (?,?,?);");
		
        db.getDataBase().beginTransaction();

        for(AgendaCategorias ac :  agendaCategorias) {
            insert.clearBindings();
            insert.bindLong(1, ac.id);
            insert.bindString(2, ac.name);
            insert.bindString(3, ac.slug);
            insert.execute();
        }
        db.getDataBase().setTransactionSuccessful();
        db.getDataBase().endTransaction();
	    
	    db.close();

		
	}
	
	/**
	 * With categories loaded, every stored agenda row is removed first, making the insert a full
	 * replacement; otherwise the diff has already deleted changed rows and only queued rows are
	 * written.
	 */
	private void bulkInsertAgenda(ArrayList<Agenda> itemsArray){
		
		if (hasAgendaCat) {
			db.deleteAllAgenda(false,mContext);
		}
		
		
		db.open();
		
		// Ten bound columns, in the order of the bind calls below; the row checksum is stored so
		// the next diff can detect changes.
		SQLiteStatement insert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO agenda(_idAgenda, title_A, content_a, postStartDate_a, postEndDate_a, lat_a, lon_a, local_a, thumb_a, row_checksum_a) VALUES (?,?,?,?,?,?,?,?,?,?);");
		
		SQLiteStatement categoriasInsert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO lista_categorias_agenda(idAgenda_lista, idAC_lista) VALUES (?,?);");
		
        db.getDataBase().beginTransaction();

        for( Agenda ac :  itemsArray) {
            insert.clearBindings();
            insert.bindLong(1, ac.id);
            insert.bindString(2, ac.title);
            insert.bindString(3, ac.content);
            insert.bindLong(4, ac.postStartDate);
            insert.bindLong(5, ac.postEndDate);
            insert.bindString(6, ac.lat);
            insert.bindString(7, ac.lon);
            insert.bindString(8, ac.mapa_local);
            insert.bindString(9, ac.thumb);
            insert.bindString(10, ac.row_checksum);
            insert.execute();
            
            // One link row per category id of the post, written in the same transaction as the
            // post.
            for (int acc : ac.idAgenda_categorias) {
            	categoriasInsert.clearBindings();
            	categoriasInsert.bindLong(1, ac.id);
            	categoriasInsert.bindLong(2, acc);
            	categoriasInsert.execute();
            }
        }
        db.getDataBase().setTransactionSuccessful();
        db.getDataBase().endTransaction();
        
        db.close();

		
	}
	
	//-------------Directorio Categorias-------------
	
	private void handleDirectorioCategories(JSONObject jsonObject)throws JSONException {
		
		//parsing
		//deleteDirectorioCatTable
		//db
		
		JSONArray jArray = jsonObject.getJSONArray("posts");
		   
		int i = 0;
		
		ArrayList<DirectorioCategorias> dirCategoriaItems = new ArrayList<DirectorioCategorias>();
		
		// Builds a flat list in which each top-level category is followed by the categories
		// returned by its getArrayCategorias, one level deep.
		while (i < jArray.length()) {
			
			DirectorioCategorias directorioCategorias = new DirectorioCategorias(jArray.getJSONObject(i));
		   
			//verificar array de categorias
			//insertes array de categorias caso seja > 0
			
			dirCategoriaItems.add(directorioCategorias);
			
			if (directorioCategorias.getArrayCategorias().size() > 0) {
				
				for (DirectorioCategorias dc : directorioCategorias.getArrayCategorias()) {	
					dirCategoriaItems.add(dc); 
				}
				
			}
	       
			i += 1;
		}
		
		// The table is emptied only after the whole feed parsed, so a parse error leaves the
		// stored categories in place.
		db.deleteDirCatTable();
		
		bulkInsertDirectorioCategories(dirCategoriaItems);
		
		
		Actualizacoes actualizacao = db.getActualizacao("directorio_categorias_chksum", "");
		
		if (actualizacao != null) {
			
			Log.d(CAPA_TAG, "Update da actualizacao - directorio categoria");
      	                    	      
            // As with agenda categories, a missing "checksum" throws after the table has been
            // replaced.
            db.updateActualizacoes(jsonObject.getString("checksum"), "", "directorio_categorias_chksum");
            
		} else {
	                    	
			Log.d(CAPA_TAG, "Insert da actualizacao - directorio categoria");
		            	
            db.addActualizacoes("directorio_categorias_chksum", jsonObject.getString("checksum"), "","");
               
		}
		
	}
	
	/**
	 * Same batched pattern as the agenda categories insert, with idParent stored so the hierarchy
	 * flattened above can be rebuilt.
	 */
	private void bulkInsertDirectorioCategories(ArrayList<DirectorioCategorias> directorioCategoriasArray){
		
		db.open();
		
		SQLiteStatement insert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO directorio_categorias(_idDirectorioCategorias, name_dc, slug_dc, idParent_dc) VALUES (?,?,?,?);");
		
        db.getDataBase().beginTransaction();

        for(DirectorioCategorias ac :  directorioCategoriasArray) {
            insert.clearBindings();
            insert.bindLong(1, ac.id);
            insert.bindString(2, ac.name);
            insert.bindString(3, ac.slug);
            insert.bindLong(4, ac.idParent);
            insert.execute();
        }
        db.getDataBase().setTransactionSuccessful();
        db.getDataBase().endTransaction();
	    
	    db.close();

		
	}
	
	private void bulkInsertDirectorio(ArrayList<Directorio> directorioArray, String parentSlug){
		
		// Only this section's rows are cleared, with their links and favourites, so the three
		// directorio urls do not wipe each other.
		if (hasDirCat) {
			for (Directorio d : db.getDirectoriosIDParent(parentSlug)) {
				db.deleteFavoritoPorObjecto(d.idDirectorio);
				db.deleteDirectorio(d, mContext);
			}
		}
		
		
		// Opened only after the section cleanup above, which uses the adapter's own delete
		// methods.
		db.open();
		
		// parent_category_slug ties each row to its section, which is what getDirectoriosIDParent
		// selects on in the next run.
		SQLiteStatement insert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO directorio(_idDirectorio, title_d, lat_d, lon_d, content_d, morada_d, telefone_d, email_d, website_d, thumb_d, row_checksum_d, parent_category_slug) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);");
		
		SQLiteStatement categoriasInsert = db.getDataBase().compileStatement("INSERT OR REPLACE INTO lista_categorias_directorio(_idDirectorio_lista, _idDC_lista) VALUES (?,?);");
		
        db.getDataBase().beginTransaction();

        for( Directorio ac :  directorioArray) {
        	
            insert.clearBindings();
            insert.bindLong(1, ac.idDirectorio);
            insert.bindString(2, ac.title);
            insert.bindString(3, ac.lat);
            insert.bindString(4, ac.lon);
            insert.bindString(5, ac.content);
            insert.bindString(6, ac.morada);
            insert.bindString(7, ac.telefone);
            insert.bindString(8, ac.email);
            insert.bindString(9, ac.website);
            insert.bindString(10, ac.thumb);
            insert.bindString(11, ac.row_checksum);
            insert.bindString(12, ac.parentSlug);
            insert.execute();
            
            // Links store category slugs, not ids, bound as strings into the link column.
            for (String acc : ac.directorioCategoriasSlugs) {
            	categoriasInsert.clearBindings();
            	categoriasInsert.bindLong(1, ac.idDirectorio);
            	categoriasInsert.bindString(2, acc);
            	categoriasInsert.execute();
            }
        }
        db.getDataBase().setTransactionSuccessful();
        db.getDataBase().endTransaction();
        
        db.close();

		
	}
	
	/**
	 * Orders Actualizacoes records by the natural order of getFuncao.
	 */
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes> {
		
		@Override
		public int compare(Actualizacoes arg0, Actualizacoes arg1) {
			return arg0.getFuncao().compareTo(arg1.getFuncao());
		}
		
	}
	
	private void downloadImage(String nomeFicheiro, String file_url) throws IOException {
		 
			
			// Images are saved in the app's internal files directory under the given name.
			File directory = mContext.getFilesDir().getAbsoluteFile();
    		
    		if(!directory.exists())
    			directory.mkdirs();
    		
    		// Only spaces are percent-encoded before the URL is built.
    		file_url = file_url.replaceAll(" ","%20");
			URL url = new URL(file_url);
			File file = new File(directory, nomeFicheiro);

					 /* Open a connection to that URL. */
					 URLConnection ucon = url.openConnection();

					 /*
					  * Define InputStreams to read from the URLConnection.
					  */
					 InputStream is = ucon.getInputStream();
					 // The buffered stream lets the loop below read one byte per call without a
					 // system call each time.
					 BufferedInputStream bis = new BufferedInputStream(is);

					 /*
					  * Read bytes to the Buffer until there is nothing more to read(-1).
					  */
					 ByteArrayBuffer baf = new ByteArrayBuffer(50);
					 // Bytes are collected into a growable buffer starting at 50 bytes, then
					 // written to the file in one call; FileOutputStream replaces any existing
					 // file of that name.
					 int current = 0;
					 while ((current = bis.read()) != -1) {
						 baf.append((byte) current);
					 }

					 
					 /* Write the bytes read to the file. */
					 FileOutputStream fos = new FileOutputStream(file);
					 fos.write(baf.toByteArray());
					 fos.close();
					 is.close();
			 
	}
	
	/**
	 * Collects stored Directorio and Agenda rows whose local image lookup returns null.
	 */
	private ArrayList<Object> missingImages() {
		
		Log.d(CAPA_TAG, " Entrou no Missing Images ");
		
		// A new list, separate from the field with the same name.
		ArrayList<Object> imagesArray = new ArrayList<Object>();
		
		List<Directorio> directorioArray = db.getAllDirectorios();
		
        for (int i = 0; i < directorioArray.size(); i++) {
        	
        	Directorio dir = directorioArray.get(i);
        	
        	if (dir.getFileImageDirectorio(mContext) == null) {
        		
        		imagesArray.add(dir);
        		
        	}
        }
		
		List<Agenda> localAgenda = db.getLocalAgenda();
		
		for (Agenda age : localAgenda) {
			
			if (age.getFileImageAgenda(mContext) == null) {
				
				imagesArray.add(age);
				
			}
        	
        }
		
		return imagesArray;
		
	}
	
	/**
	 * Deletes from the database each Agenda or Directorio queued from the failed url; any other
	 * entry, such as a thumb string, is skipped.
	 */
	private void rollbackImages(){
		
		for (Object o : imagesArray) {
			
			if (o instanceof Directorio) {
				
				Directorio dir = (Directorio)o;
				db.deleteDirectorio(dir, mContext);
				
			} else if (o instanceof Agenda) {
				
				Agenda age = (Agenda)o;
				db.deleteAgenda(age, mContext);
				
			}
			
		}
		
	} 
}
