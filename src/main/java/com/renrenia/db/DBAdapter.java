/*
 * Stores and reads the app's local copy of directory entries, their category tree, agenda events
 * with their categories, favourites and per-feed checksums in SQLite, all through one DbHelper.
 * Nearly every method fetches its own handle into the shared database field, runs raw or builder
 * queries, copies cursor columns by position into Directorio, Agenda or category objects, and
 * closes the handle before returning. Two link tables join entries and events to categories.
 * getCategoriasDirectorio and getCategoriasAgenda read those link tables through the field without
 * opening it, so they only work when called while another method still holds it open. Coordinate
 * searches match stored latitude and longitude text by prefix with LIKE rather than by distance.
 */
package com.renrenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrenia.objects.Actualizacoes;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.AgendaCategorias;
import com.renrenia.objects.Directorio;
import com.renrenia.objects.DirectorioCategorias;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Row mapping everywhere relies on column positions, not names. directorio is read as id, title,
 * lat, lon, content, morada, telefone, email, website, thumb, row_checksum and
 * parent_category_slug at indexes 0 to 11. agenda is read as id, title, content, start date, end
 * date, lat, lon, local, thumb and checksum at 0 to 9. The table layouts behind DbHelper must keep
 * that order for these readers to stay correct.
 */
public class DBAdapter {
	/**
	 * Current handle, reassigned by almost every method and closed at its end, so after most calls
	 * it refers to a closed database; getCategoriasDirectorio, getCategoriasAgenda and getDataBase
	 * use it as it stands.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Created once per adapter; every handle comes from it, and close() shuts the helper's cached
	 * database.
	 */
	private DbHelper dbHelper;
	
	public DBAdapter(final Context context){
		// Only builds the helper; no database is opened until a method asks for a handle.
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * Other query methods fetch their own handle, so this matters mainly before calling
	 * getCategoriasDirectorio, getCategoriasAgenda or getDataBase directly; a failure to open
	 * surfaces as SQLException.
	 */
	public void open() throws SQLException{
		database = dbHelper.getWritableDatabase();
	}
	
	public void close(){
		dbHelper.close();
	}
	
	/**
	 * Returns the last handle any method stored, which is already closed if that method ended with
	 * database.close().
	 */
	public SQLiteDatabase getDataBase(){
		return this.database;
	}
		
	
	public void updateActualizacoes( String checksum, String id_parent_category, String funcao){
		// Changes only the checksum of rows matching both idParent_category and funcao exactly.
		// When none match, update affects zero rows and nothing is inserted, so a first checksum
		// for a pair has to go through addActualizacoes.
		database = dbHelper.getWritableDatabase();
		
		ContentValues args = new ContentValues();
		args.put("checksum", checksum);
		database.update("actualizacoes", args, "idParent_category = ? and funcao = ?", new String[] {id_parent_category, String.valueOf(funcao)} );
		database.close();
	}
	
	// DIRECTÓRIO
	
	public void addDirectorio(final Directorio dir){
		// ContentValues are keyed by column name, so the order of these puts does not matter,
		// while the readers below take columns by index. insert reports a constraint failure by
		// returning -1 instead of throwing, and the link rows are written either way.
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("_idDirectorio", dir.idDirectorio);
		values.put("title_d", dir.title);
		values.put("lat_d", dir.lat);
		values.put("lon_d", dir.lon);
		values.put("content_d", dir.content);
		values.put("morada_d", dir.morada);
		values.put("telefone_d", dir.telefone);
		values.put("email_d", dir.email);
		values.put("website_d", dir.website);
		values.put("thumb_d", dir.thumb);
		values.put("row_checksum_d", dir.row_checksum);
		values.put("parent_category_slug", dir.parentSlug);
		
		database.insert("directorio", null, values);
		database.close();
		
		// Runs after the close above and opens its own handle, so the entry row and its links are
		// written as two separate writes, not one transaction.
		addListaCategoriasDirectorio(dir);	
	}
	
	public Directorio getDirectorio(int objectID){
		// Returns null when no row has this id; if several did, the last one read would win
		// because each pass replaces dir.
		database = dbHelper.getReadableDatabase();
		Directorio dir = null;
		
		String countQuery = "Select * from directorio where _idDirectorio = "+ objectID;
		Cursor cursor = database.rawQuery(countQuery, null);
		
			if(cursor.moveToFirst()){
				do{
					dir = new Directorio();
					
					dir.idDirectorio = cursor.getInt(0);
					dir.title = cursor.getString(1);
					dir.lat = cursor.getString(2); 
					dir.lon= cursor.getString(3);
					dir.content = cursor.getString(4);
					dir.morada = cursor.getString(5);
					dir.telefone = cursor.getString(6); 
					dir.email= cursor.getString(7); 
					dir.website = cursor.getString(8);
					dir.thumb = cursor.getString(9);
					dir.row_checksum = cursor.getString(10);
					dir.parentSlug =cursor.getString(11);
					
					
					// Must run before the close at the end of this method, because
					// getCategoriasDirectorio queries through the still-open field.
					ArrayList<String> categorias_directorio = getCategoriasDirectorio(dir.getIDDirectorio());
					dir.setDirectorioCategoriasSlug(categorias_directorio);
					
					
				}while(cursor.moveToNext());			
			}
			
		cursor.close();
		database.close();
		
		return dir;
	}
	
	public void deleteDirectorio(Directorio dir, Context context){
		// Removes the entry's link rows, then the entry, then its image file, and closes last;
		// favourite rows for this id are not touched here.
		database = dbHelper.getWritableDatabase();
		/*apaga da tabela lista_categorias (table que relaciona os directórios com as suas categorias*/
		database.delete("lista_categorias_directorio", "_idDirectorio_lista=?", new String[] { String.valueOf(dir.idDirectorio)});
		database.delete("directorio", "_idDirectorio=?", new String[] { String.valueOf(dir.idDirectorio)});
		dir.deleteImage(context);
		database.close();
	}
	
	public void deleteDirectorioporIDParent(String IDParent){
		// Deletes every entry filed under any child category of IDParent, together with its
		// favourites and links, while the category rows themselves stay. Example: children 12 and
		// 13 under parent "5" give the link rows for 12 and 13, and each entry id found there
		// loses its favourites, links and row. IDParent is matched with LIKE, so % or _ in it act
		// as wildcards.
		database = dbHelper.getWritableDatabase();
		ArrayList<Integer> myList = new ArrayList<Integer>();
		
		String queryIDDC = "SELECT * FROM directorio_categorias where idParent_dc LIKE ?";
		Cursor cursor = database.rawQuery(queryIDDC, new String[] { String.valueOf(IDParent) });
		
		if(cursor.moveToFirst()){
			do{
				// Column 0 of directorio_categorias is the category id, the same index
				// getAllDirectorioCategorias reads it from.
				myList.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}cursor.close();
		
		for(int i = 0; i < myList.size(); i++){
			String queryListaCategorias = "SELECT * FROM lista_categorias_directorio where _idDC_lista = "+ myList.get(i).toString();
			Cursor cursor_lista = database.rawQuery(queryListaCategorias, null);
			if(cursor_lista.moveToFirst()){
				do{					
					// Column 0 of the link row is taken as the entry id, the first column
					// addListaCategoriasDirectorio writes; all three deletes key on that id,
					// favourites first.
					database.delete("favoritos", "id_object=?", new String[] { String.valueOf(cursor_lista.getInt(0))});
					database.delete("lista_categorias_directorio", "_idDirectorio_lista=?", new String[] { String.valueOf(cursor_lista.getInt(0))});	
					database.delete("directorio", "_idDirectorio=?", new String[] { String.valueOf(cursor_lista.getInt(0))});	
				}while(cursor_lista.moveToNext());
			}cursor_lista.close();
		}
		database.close();
		
	}
	
	public void addListaCategoriasDirectorio(Directorio dir){
		// Writes one link row per category value the entry carries; an empty list still opens and
		// closes the database but writes nothing.
		database = dbHelper.getWritableDatabase();
		ArrayList<String> ids_categorias = dir.getIDDirectorio_categorias();
		int length = ids_categorias.size();
		
		if(length != 0){
			for(int i=0; i<length; i++){
				ContentValues values = new ContentValues();
				
				values.put("_idDirectorio_lista", dir.getIDDirectorio());
				// The stored value is what the readers compare with category slugs, for example
				// getDirectorioCategoriasWithDirectorios matches it against slug_dc.
				values.put("_idDC_lista", ids_categorias.get(i));
				
				database.insert("lista_categorias_directorio", null, values);
			}
			
		}
		
		database.close();
	}
	
	
	public ArrayList<Directorio> getDirectoriosPorCategoriaSlug(String category_slug){
		// Works in two steps: link rows whose category value matches category_slug through LIKE
		// yield entry ids, then each id is fetched with its own query. An entry linked twice under
		// matching values appears twice, and ids with no directorio row are dropped.
		database = dbHelper.getReadableDatabase();
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		ArrayList<Integer> tmp_list = new ArrayList<Integer>();
		
		String ShowAllQuery = "Select * from lista_categorias_directorio where _idDC_lista LIKE ?";
		Cursor cursor = database.rawQuery(ShowAllQuery, new String[] { String.valueOf(category_slug) });

		if(cursor.moveToFirst()){
			do{
				tmp_list.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		for(int i=0; i<tmp_list.size(); i++){
			String  queryAllDirectorios  = "select * from directorio where _idDirectorio = "+ tmp_list.get(i); 
			Cursor cursor_cat = database.rawQuery(queryAllDirectorios, null);
			
			if(cursor_cat.moveToFirst()){
				do{
					
					Directorio dir = new Directorio();
					
					dir.idDirectorio = cursor_cat.getInt(0);
					dir.title = cursor_cat.getString(1);
					dir.lat = cursor_cat.getString(2);
					dir.lon = cursor_cat.getString(3);
					dir.content = cursor_cat.getString(4);
					dir.morada = cursor_cat.getString(5);
					dir.telefone = cursor_cat.getString(6);
					dir.email = cursor_cat.getString(7);
					dir.website = cursor_cat.getString(8);
					dir.thumb = cursor_cat.getString(9);
					dir.row_checksum = cursor_cat.getString(10);
					dir.parentSlug = cursor_cat.getString(11);
					// Unlike the other directory readers, this one leaves each entry's category
					// list empty instead of loading it.
					dir.setDirectorioCategoriasSlug(new ArrayList<String>());
					
					myList.add(dir);
					
				}while(cursor_cat.moveToNext());
			}
			
			cursor_cat.close();
		}
		
		database.close();
		return myList;
	}
	
	public ArrayList<Directorio> getAllDirectorios(){
		// Returns every entry with its category values loaded, in table order.
		database = dbHelper.getReadableDatabase();
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		
		String ShowAllQuery = "SELECT * FROM directorio";

		Cursor cursor = database.rawQuery(ShowAllQuery, null);

		if(cursor.moveToFirst()){
			do{
				// A row whose mapping or category lookup throws is skipped and the loop carries on
				// with the next row; the exception message is read and not kept.
				try{
					
					Directorio dir = new Directorio();
					
					dir.idDirectorio = cursor.getInt(0); //_idDirectorio
					
					dir.title = cursor.getString(1);
					dir.lat = cursor.getString(2);
					dir.lon = cursor.getString(3);
					dir.content = cursor.getString(4);
				
					dir.morada = cursor.getString(5);
					dir.telefone = cursor.getString(6);
					dir.email = cursor.getString(7);
					dir.website = cursor.getString(8);
					dir.thumb = cursor.getString(9);
					dir.row_checksum = cursor.getString(10);
					dir.parentSlug = cursor.getString(11);
				
					ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(dir.getIDDirectorio());
					dir.setDirectorioCategoriasSlug(categoriasDirectorio);
					
					
					myList.add(dir);
				}catch(Exception e){
					e.getMessage();
				}
				
			}while(cursor.moveToNext());
		}
			
		cursor.close();
		
		database.close();
		return myList;
	}
	
	
	public String getSlugDirCategoria(int id_directorio_categoria){
		// Returns column 2, the slug, of the category with this id, or an empty string when no
		// such row exists.
		database = dbHelper.getReadableDatabase();
		
		String slug = "";
		String query= "SELECT * FROM directorio_categorias WHERE _idDirectorioCategorias = "+ id_directorio_categoria;
		
		Cursor cursor = database.rawQuery(query, null);
		
		if(cursor.moveToFirst()){
			
			slug= cursor.getString(2);
		}
		
		cursor.close();
		database.close();
		return slug;
		
	}
	
	public ArrayList<String> getCategoriasDirectorio(int id_directorio){
		// Does not open the database: it queries through the field, so it works only while the
		// caller holds it open, as getDirectorio and the other directory readers do. Returns
		// column 1, the category values, in query order; an entry with no links yields an empty
		// list.
		ArrayList<String> categorias = new ArrayList<String>();
		Cursor cursor = database.query("lista_categorias_directorio" , new String[] { "_idDirectorio_lista" , "_idDC_lista" }, "_idDirectorio_lista= ?",
		        new String[] { String.valueOf(id_directorio) }, null, null, null, null);
		cursor.moveToFirst();
		if(cursor.moveToFirst()){
			do{
				categorias.add(cursor.getString(1)); // 1 - referente ao _idDC_lista
				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return categorias;
	}
	
	
	
	//DIRECTORIO_CATEGORIAS
	
	public void addDirectorioCategorias(final DirectorioCategorias dirCategoria){
		// Writes the category and then each subcategory from getArrayCategorias, which must not be
		// null because isEmpty is called on it. Subcategories are written one level deep only;
		// their own nested lists are not visited.
		database = dbHelper.getWritableDatabase();
		
		/* ADICIONA AS CATEGORIAS PRINCIPAIS */
		
		ContentValues values = new ContentValues();
		
		values.put("_idDirectorioCategorias", dirCategoria.getIDDirectorioCategorias());
		values.put("name_dc", dirCategoria.getName());
		values.put("slug_dc", dirCategoria.getSlug());
		values.put("idParent_dc", dirCategoria.getIDParent());
		
		database.insert("directorio_categorias", null, values);
		
		// With CONFLICT_IGNORE, a row that breaks a constraint is skipped silently rather than
		// logged or thrown.
		database.insertWithOnConflict("directorio_categorias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		
		/* ADICIONA AS SUB CATEGORIAS */
		ArrayList<DirectorioCategorias> sub_categ = dirCategoria.getArrayCategorias();
		
		if(!sub_categ.isEmpty()){
			int length = sub_categ.size();
			
			for(int i=0; i<length; i++){
				DirectorioCategorias dir = sub_categ.get(i);
				
				ContentValues values2 = new ContentValues();
				
				values2.put("_idDirectorioCategorias", dir.getIDDirectorioCategorias());
				values2.put("name_dc", dir.getName());
				values2.put("slug_dc", dir.getSlug()); 
				values2.put("idParent_dc", dir.getIDParent()	);
				
				// Plain insert logs a constraint failure and returns -1, so a subcategory that
				// breaks a constraint is skipped and the loop continues.
				database.insert("directorio_categorias", null, values2);
			}
			
		}
		
		
		
		database.close();
	}
	
	public ArrayList<DirectorioCategorias> getAllDirectorioCategorias(){
		
		database = dbHelper.getReadableDatabase();
		ArrayList<DirectorioCategorias> myList = new ArrayList<DirectorioCategorias>();
		
		String ShowAllQuery = "SELECT * FROM directorio_categorias";
		Cursor cursor = database.rawQuery(ShowAllQuery, null);
		
		if(cursor.moveToFirst()){
			do{
				
				DirectorioCategorias dir_categ = new DirectorioCategorias();
				
				dir_categ.setIDDirectorioCategorias(cursor.getInt(0));//ID_dir_categorias
				dir_categ.setName(cursor.getString(1));
				dir_categ.setSlug(cursor.getString(2));
				dir_categ.setIDParent(cursor.getInt(3));//id_Parent
				
				myList.add(dir_categ);
				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		database.close();
		return myList;
		
	}
	
	
	public DirectorioCategorias getDirectorioCategoria(int Id_directorioCategoria){
		// Never returns null: with no matching row, the freshly constructed object comes back with
		// its fields unset, so callers must test its contents rather than compare with null.
		database = dbHelper.getReadableDatabase();
		DirectorioCategorias dir_categ = new DirectorioCategorias();
		
		String countQuery = "Select * from directorio_categorias where _idDirectorioCategorias = "+ Id_directorioCategoria;
		Cursor cursor = database.rawQuery(countQuery, null);
		
			if(cursor.moveToFirst()){
				do{
					dir_categ.setIDDirectorioCategorias(cursor.getInt(0)); //ID_dir_categorias
					dir_categ.setName(cursor.getString(1));
					dir_categ.setSlug(cursor.getString(2));
					dir_categ.setIDParent(cursor.getInt(3));
					
				}while(cursor.moveToNext());			
			}
			
			cursor.close();
			database.close();
			return dir_categ;
	}
	
	
	public ArrayList<DirectorioCategorias> getDirectorioCategoriasWithDirectorios(String slug_categoria){/*USADO PARA LISTAR AS CATEGORIAS QUE TÊM DIRECTÓRIOS */
		// Returns the direct children of the category named by slug_categoria that have at least
		// one linked entry, sorted by name. Example: parent id 7 with children "restaurantes"
		// (linked) and "bares" (no links) yields only "restaurantes". If no category has that
		// slug, parent_id stays 0, and the categories whose parent value is 0 are examined
		// instead.
		database = dbHelper.getReadableDatabase();
		ArrayList<String> myList_tmp = new ArrayList<String>();
		ArrayList<DirectorioCategorias> myList = new ArrayList<DirectorioCategorias>();
		
		try {
			//OBTEM TODOS OS DIRECTORIOS NA TABLE lista_categorias_directorio
			String queryList = "select * from lista_categorias_directorio";
			Cursor cursor = database.rawQuery(queryList, null);
			if(cursor.moveToFirst()){
				do{
					// Column 1 of each link row is the category value that is later compared with
					// slug_dc.
					myList_tmp.add(cursor.getString(1));
					
				}while(cursor.moveToNext());
			}
			cursor.close();
			
			//FILTRA OS VALORES DE ID PARA QUE (NÃO HAJA ID'S REPETIDOS)
			ArrayList<String> filtroList = new ArrayList<String>();
			// Removes repeats so each category value is kept once; a value linked to five entries
			// would otherwise appear five times. Each contains call scans the list, so this grows
			// quadratically with the number of links.
			for(int i=0; i < myList_tmp.size(); i++){
				if(!filtroList.contains(myList_tmp.get(i))){
					filtroList.add(myList_tmp.get(i));
				}
			}
			
			/*OBTEM O ID DA CATEGORIA SLUG PASSADA COMO PARAMETRO DA FUNÇÃO*/
			int parent_id = 0;
			String queryGetID = "select * from directorio_categorias where slug_dc LIKE ?";
			Cursor cursor_1 = database.rawQuery(queryGetID, new String[] { String.valueOf(slug_categoria) });
			// On a fresh cursor, moveToNext moves to the first row, so this behaves like
			// moveToFirst; only the first matching slug's id is used.
			if(cursor_1.moveToNext()){				
				parent_id = cursor_1.getInt(0); /*obtem o ID vindo do slug do CURSOR*/
			}
			cursor_1.close();
			
			/* OBTEM TODAS AS CATEGORIAS FILHAS COM DIRECTORIOS ASSOCIADOS PARA UM DETERMINADO ID_PARENT */
			String  ShowAllQuery  = "select * from directorio_categorias where idParent_dc = "+ parent_id; 
			Cursor cursor2 = database.rawQuery(ShowAllQuery, null);
			if(cursor2.moveToNext()){
				do{
					// Keeps a child only when its slug appears among the linked category values.
					if(filtroList.contains(cursor2.getString(2))){ //slug_dc
						
						DirectorioCategorias dirCat = new DirectorioCategorias();
						
						dirCat.setIDDirectorioCategorias(cursor2.getInt(0));
						dirCat.setName(cursor2.getString(1));
						dirCat.setSlug(cursor2.getString(2));
						dirCat.setIDParent(cursor2.getInt(3));
						
						/*as arrayListas das categorias não estão a ser usadas*/
						dirCat.setArrayCategorias(new ArrayList<DirectorioCategorias>());

						myList.add(dirCat);
						}
					
					
				}while(cursor2.moveToNext());
				}
			
			
			cursor2.close();
		database.close();
		
		Collections.sort(myList, new ComparatorDirCatName());
		} 
		catch(Exception e){
			// Any exception ends the work early and returns whatever was collected so far,
			// possibly unsorted.
			e.getMessage();
		}
		
		return myList;
	}
	
	// APAGA A TABLE DAS CATEGORIAS DO DIRECTÓRIO
	public void deleteDirCatTable(){
		// Empties directorio_categorias only; link rows and entries that refer to those categories
		// stay.
		database = dbHelper.getReadableDatabase();
		database.delete("directorio_categorias" , null, null);
		database.close();
	}
	
	
	//TABLE DE ACTUALIZACOES
	public void addActualizacoes(String funcao, String checksum, String id_parent_category, String slug_act){
		// Always inserts a new row and never replaces one. Readers take columns 0 to 3 as funcao,
		// checksum, parent id and slug.
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("funcao", funcao);
		values.put("checksum", checksum);
		values.put("idParent_category", id_parent_category);
		values.put("slug_act", slug_act);
		
		database.insert("actualizacoes", null, values);
		
		database.close();
	}
	
	
	public Actualizacoes getActualizacao(String function, String id_category){
		// Returns null when nothing matches; with several matches, the last row read wins. Both
		// arguments go through LIKE, which in SQLite ignores ASCII case and treats % and _ as
		// wildcards.
		database = dbHelper.getReadableDatabase();
		
		Actualizacoes latest_act = null;
		
		String countQuery = "SELECT * FROM actualizacoes WHERE funcao LIKE ? AND idParent_category LIKE ?";
		Cursor cursor = database.rawQuery(countQuery, new String[] { String.valueOf(function), String.valueOf(id_category) });
		
		if(cursor.moveToFirst()){
			do{
				String Fresh_funcao = cursor.getString(0);
				String Fresh_checksum = cursor.getString(1);
				String Fresh_id_parent = cursor.getString(2);
				String Fresh_slug_category = cursor.getString(3);
				
				latest_act = new Actualizacoes(Fresh_funcao, Fresh_checksum, Fresh_id_parent, Fresh_slug_category);
				
			}while(cursor.moveToNext());			
		}
		
		cursor.close();
		database.close();
		return latest_act;
	}
	
	
	//ADICIONAR UMA CATEGORIA DE AGENDA
	public void addAgendaCategorias(final AgendaCategorias agenda_cat){
		// Writes id, name and slug; a clash shows only as insert's -1 result, not as an exception.
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("_idAgenda_categorias", agenda_cat.getIDAgenda_categorias());
		values.put("name_ac", agenda_cat.getName());
		values.put("slug_agendac", agenda_cat.getSlug());
		database.insert("agenda_categorias", null, values);
		database.close();
	}
	
	public void deleteAgenda(Agenda agenda, Context context){
		// Deletes the event's category links first, then the event, then its image file; favourite
		// rows for the id stay.
		database = dbHelper.getWritableDatabase();
		/*apaga da tabela lista_categorias (table que relaciona a agenda com as suas categorias*/
		database.delete("lista_categorias_agenda", "idAgenda_lista=?", new String[] { String.valueOf(agenda.id)});
		database.delete("agenda", "_idAgenda=?", new String[] { String.valueOf(agenda.id)});
		
		agenda.deleteImage(context);
		database.close();
	}
	
	
	public ArrayList<AgendaCategorias> getAllAgendaCategorias(){
		// Returns all agenda categories in table order, mapped from the columns id, name and slug.
		database = dbHelper.getReadableDatabase();
		ArrayList<AgendaCategorias> myList = new ArrayList<AgendaCategorias>();
		
		String ShowAllQuery = "SELECT * FROM agenda_categorias";
		Cursor cursor = database.rawQuery(ShowAllQuery, null);
		
		if(cursor.moveToFirst()){
			do{
				AgendaCategorias agendaCat = new AgendaCategorias();
				
				agendaCat.setIDAgenda_categorias(cursor.getInt(0)); // ID_Agenda_categorias
				agendaCat.setName(cursor.getString(1));
				agendaCat.setSlug(cursor.getString(2));			 	

				myList.add(agendaCat);
				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		database.close();
		return myList;
	}
	
	public ArrayList<AgendaCategorias> getAgendaCategoriasWithAgendas(){
		// Returns the agenda categories that at least one event is linked to, each once and sorted
		// by name. Example: links (10,3), (11,3) and (12,5) give ids [3, 5], so two lookups are
		// run; a linked id with no category row adds nothing.
		database = dbHelper.getReadableDatabase();
		ArrayList<Integer> myList_tmp = new ArrayList<Integer>();
		ArrayList<AgendaCategorias> myList = new ArrayList<AgendaCategorias>();
		
		String queryList = "select * from lista_categorias_agenda";
		Cursor cursor = database.rawQuery(queryList, null);
		
		if(cursor.moveToFirst()){
			do{
				// Column 1 of a link row is the category id, the second value
				// addListaCategoriasAgenda writes.
				myList_tmp.add(cursor.getInt(1));
				
			}while(cursor.moveToNext());
		}
		cursor.close();

		//FILTRA OS VALORES DE ID PARA QUE (NÃO HAJA ID'S REPETIDOS)
		ArrayList<Integer> filtroList = new ArrayList<Integer>();
		for(int i=0; i < myList_tmp.size(); i++){
			if(!filtroList.contains(myList_tmp.get(i))){
				filtroList.add(myList_tmp.get(i));
			}
		}
		
		for(int i=0; i < filtroList.size(); i++){
			String ShowAllQuery = "select * from agenda_categorias where _idAgenda_categorias = " + filtroList.get(i);
			Cursor cursor2 = database.rawQuery(ShowAllQuery, null);
			// moveToNext on the fresh cursor reaches the first row, just as moveToFirst would.
			if(cursor2.moveToNext()){
				do{
					AgendaCategorias agendaCat = new AgendaCategorias();
					
					agendaCat.setIDAgenda_categorias(cursor2.getInt(0)); // ID_Agenda_categorias
					agendaCat.setName(cursor2.getString(1));
					agendaCat.setSlug(cursor2.getString(2));
					
					myList.add(agendaCat);
					
				}while(cursor2.moveToNext());
				
			}
			cursor2.close();
			
		}
		
		database.close();
		
		Collections.sort(myList, new ComparatorAgendaCatName());
		
		return myList;
	}
	
	
	// ADICIONAR UM EVENTO DE AGENDA
	public void addAgenda(Agenda agenda){
		// Columns are written by name, while readers later take them by index in a different order
		// (content at 2, dates at 3 and 4, lat and lon at 5 and 6), which follows the table
		// layout, not this order. The links are added after close, through their own handle.
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("_idAgenda", agenda.getIDAgenda());
		values.put("title_A", agenda.getTitle());
		
		values.put("content_a", agenda.getContent());
		values.put("local_a", agenda.getLocal());
		
		values.put("lat_a", agenda.getLat());
		values.put("lon_a", agenda.getLon());

		values.put("postStartDate_a", agenda.getPostStartDate());		
		values.put("postEndDate_a", agenda.getPostEndDate());
		
		values.put("thumb_a", agenda.getThumb());
		values.put("row_checksum_a", agenda.getRow_checksum());
		
		
		database.insert("agenda", null, values);
		
		database.close();
		
		addListaCategoriasAgenda(agenda);
		
	}
	
	public void addListaCategoriasAgenda(Agenda agenda){
		//INICIALIZA A BASE DE DADOS
		database = dbHelper.getWritableDatabase();
		
		// One link row is written per Integer category id; an empty list writes nothing.
		ArrayList<Integer> ids_categorias = agenda.getIDAgenda_categorias();
		
		int length  = ids_categorias.size();
		
		for(int i=0; i < length; i++){
			ContentValues values = new ContentValues();
			
			values.put("idAgenda_lista", agenda.getIDAgenda());
			values.put("idAC_lista", ids_categorias.get(i));
			
			database.insert("lista_categorias_agenda", null, values);
		}
		
		//FECHA A BASE DE DADOS
		database.close();
	}
	

	
	
	
	public ArrayList<Actualizacoes> getAllLocal(){
		// Returns every checksum row, sorted by funcao through CompararActualizacoesFuncao after
		// the handle is closed.
		database = dbHelper.getReadableDatabase();
		ArrayList<Actualizacoes> local = new ArrayList<Actualizacoes>();
		
		String countQuery = "SELECT * FROM actualizacoes";
		
		Cursor cursor = database.rawQuery(countQuery, null);
		
		if(cursor.moveToFirst()){
			do{
				String funcao = cursor.getString(0);
				String checksum = cursor.getString(1);
				String id_parent_category = cursor.getString(2);
				String slug_category = cursor.getString(3);
				
				Actualizacoes act = new Actualizacoes(funcao, checksum, id_parent_category,slug_category);
				
				local.add(act);
				
			}while(cursor.moveToNext());			
		}
		
		cursor.close();
		database.close();
		
		Collections.sort(local, new CompararActualizacoesFuncao());
		
		return local;
	}
	
	

	public ArrayList<String> getMainCategories (){
		// Returns the slugs (column 2) of categories whose parent value is 0, in table order.
		database = dbHelper.getReadableDatabase();
		ArrayList<String> myList = new ArrayList<String>();
	
		String queryMC = "SELECT * FROM directorio_categorias WHERE idParent_dc = '0'";
		Cursor cursor = database.rawQuery(queryMC, null);
		
		if(cursor.moveToFirst()){
			do{
				myList.add(cursor.getString(2)); // slug_dc
				
			}while(cursor.moveToNext());
		}

		cursor.close();
		database.close();
		
		return myList;
		
		
	}
	
	public String getTableDirectorio(){
		// Builds a plain-text listing with one block per entry, showing id, title and column 11
		// read through getInt; an empty table yields an empty string.
		database = dbHelper.getReadableDatabase();
		String categ = "";
		
		String queryTest = "SELECT * FROM directorio";
		Cursor cursor = database.rawQuery(queryTest, null);
		
		if(cursor.moveToFirst()){
			do{
				categ += "\n\nIDDirectorio: "+ cursor.getString(0)+" ,Title: "+ cursor.getString(1)+" , parent_category_id: "+ String.valueOf(cursor.getInt(11))+ "\n";
				
				
			}while(cursor.moveToNext());


		}
		cursor.close();
		database.close();
		
		return categ;
	}
	
	public ArrayList<Directorio> getDirectoriosIDParent(String parent_category_slug){
		// Filters on parent_category_slug with LIKE and loads each match's category values while
		// the handle is still open.
		database = dbHelper.getReadableDatabase();
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		
		String countQuery = "Select * from directorio where parent_category_slug LIKE ?";
		Cursor cursor = database.rawQuery(countQuery, new String[] { String.valueOf(parent_category_slug) });
		
			if(cursor.moveToFirst()){
				do{
					Directorio dir = new Directorio();
					
					dir.idDirectorio = cursor.getInt(0); //_idDirectorio
					dir.title = cursor.getString(1);
					
					dir.lat = cursor.getString(2); 
					dir.lon = cursor.getString(3);
					
					dir.content = cursor.getString(4);
					
					dir.morada = cursor.getString(5);
					dir.telefone = cursor.getString(6);
					dir.email = cursor.getString(7);
					dir.website = cursor.getString(8);
					
					dir.thumb = cursor.getString(9);
					dir.row_checksum = cursor.getString(10);
					dir.parentSlug = cursor.getString(11);
					
					ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(dir.getIDDirectorio());
					dir.setDirectorioCategoriasSlug(categoriasDirectorio);
					
					myList.add(dir);
					
				}while(cursor.moveToNext());			
			}
	
		cursor.close();
		database.close();
		return myList;
	}
	
	public Agenda getAgenda(int objectID){
		// Never returns null: with no row, the Agenda from the constructor comes back unset, and
		// categories are loaded only when a row was found.
		database = dbHelper.getReadableDatabase();
		Agenda agenda = new Agenda();
		
		String countQuery = "Select * from agenda where _idAgenda = "+ objectID;
		Cursor cursor = database.rawQuery(countQuery, null);
			if(cursor.moveToFirst()){
				do{
					
					agenda.setIDAgenda(cursor.getInt(0)); //ID
					agenda.setTitle(cursor.getString(1));
					agenda.setContent(cursor.getString(2));
					agenda.setPostStartDate(cursor.getInt(3));//comece_post_data
					agenda.setPostEndDate(cursor.getInt(4));
					agenda.setLat(cursor.getString(5));
					agenda.setLon(cursor.getString(6));
					
					agenda.setLocal(cursor.getString(7));
					agenda.setThumb(cursor.getString(8));
					agenda.setRow_checksum(cursor.getString(9));
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(agenda.getIDAgenda());

					agenda.setIDAgenda_categorias(categoriasAgenda);
					
				}while(cursor.moveToNext());			
			}
			
			cursor.close();
			database.close();
			return agenda;
	}
	
	public ArrayList<Agenda> getAgendaPorAgendaCategoria(String id_agenda_categoria){
		// Returns the events linked to a category, sorted by start date through CustomComparator.
		// "1" or an empty string selects every link row, so an event with three categories appears
		// three times. Otherwise a link matches when its category id belongs to a category whose
		// slug matches the argument, or when the id itself matches it, so "festas" and "4" both
		// work. A null argument throws at equals.
		database = dbHelper.getReadableDatabase();
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		ArrayList<Integer> tmp_list = new ArrayList<Integer>();
				
		String ShowAllQuery = "";
		String[] queryArgs = null;
		
		
		if(id_agenda_categoria.equals("1") || id_agenda_categoria.equals("")){
			ShowAllQuery = "Select * from lista_categorias_agenda";
		}
		
		else{
			String subQuery = "Select _idAgenda_categorias from agenda_categorias where slug_agendac LIKE ?";
			
			 ShowAllQuery = "Select * from lista_categorias_agenda where idAC_lista IN (" + subQuery + ") OR idAC_lista LIKE ?";
			 // The same text fills both placeholders: the slug lookup in the subquery and the
			 // direct id match.
			 queryArgs = new String[] { id_agenda_categoria, id_agenda_categoria };
		}
		
		Cursor cursor = database.rawQuery(ShowAllQuery, queryArgs);
		if(cursor.moveToFirst()){
			do{
				// Column 0 of a link row is the event id.
				tmp_list.add(cursor.getInt(0));
	
			}while(cursor.moveToNext());

		}
		
		cursor.close();
		
		for(int i=0; i<tmp_list.size(); i++){
			
			String  ShowAgendaByCat  = "SELECT * FROM agenda WHERE _idAgenda = " + tmp_list.get(i);
			
			Cursor cursor_cat = database.rawQuery(ShowAgendaByCat, null);
		
			if(cursor_cat.moveToFirst()){
				do{
					
					Agenda tmp = new Agenda();
					
					tmp.setIDAgenda(cursor_cat.getInt(0)); //ID
					tmp.setTitle(cursor_cat.getString(1));
					tmp.setContent(cursor_cat.getString(2));
					tmp.setPostStartDate(cursor_cat.getInt(3));//comece_post_data
					tmp.setPostEndDate(cursor_cat.getInt(4));
					tmp.setLat(cursor_cat.getString(5));
					tmp.setLon(cursor_cat.getString(6));
					tmp.setLocal(cursor_cat.getString(7));
					tmp.setThumb(cursor_cat.getString(8));
					tmp.setRow_checksum(cursor_cat.getString(9));
					
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(tmp.getIDAgenda());
					tmp.setIDAgenda_categorias(categoriasAgenda);
					
					
					myList.add(tmp);
					
				}while(cursor_cat.moveToNext());
			}
			
			cursor_cat.close();
		}
		

		database.close();
		
		Collections.sort(myList, new CustomComparator());
		
		return myList;
	}
	
	
	public ArrayList<Agenda> getAgendasComCoordCat(String lat, String lon, int category) {
		// Returns events linked to category whose stored lat and lon start with the given
		// coordinates minus their last character. Example: "38.7223" has length 7, and the exact
		// decimal expansion of the double begins "38.722", so the pattern is '38.722%'; "-9.1393"
		// gives '-9.139%'. new BigDecimal(double) holds the exact binary value, so its text is
		// usually far longer than the input.
		database = dbHelper.getReadableDatabase();
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		ArrayList<Integer> coord = new ArrayList<Integer>();

		int countLat = lat.length();
		int countLon = lon.length();

		BigDecimal latitude = new BigDecimal(Double.parseDouble(lat));
		BigDecimal longitude = new BigDecimal(Double.parseDouble(lon));

		latitude.setScale(0, RoundingMode.DOWN);
		longitude.setScale(0, RoundingMode.DOWN);

		// If the expansion is shorter than length minus one characters, substring throws
		// StringIndexOutOfBoundsException. This happens with "38.50000", whose value prints as
		// "38.5". An empty or non-numeric string fails earlier, at parseDouble, with
		// NumberFormatException.
		String latitude_round = latitude.toString().substring(0, countLat - 1);
		String longitude_round = longitude.toString().substring(0, countLon - 1);

		
		// Link rows for the category give the candidate event ids; each one is then checked
		// against the coordinate prefixes.
		String queryCoord = "Select * from lista_categorias_agenda Where idAC_lista = "	+ category;

		Cursor cursor = database.rawQuery(queryCoord, null);
		if (cursor.moveToFirst()) {
			do {
				coord.add(cursor.getInt(0));
			}

			while (cursor.moveToNext());
		}

		cursor.close();

		for (int i = 0; i < coord.size(); i++) {

			String countQuery2 = "Select * from agenda where lat_a LIKE '"
					+ latitude_round.concat("%").replace(",", ".") + "' AND lon_a LIKE '"
					+ longitude_round.concat("%").replace(",", ".") + "' AND _idAgenda = " + coord.get(i);
			Cursor cursor2 = database.rawQuery(countQuery2, null);

			if (cursor2.moveToFirst()) {
				do {
					Agenda tmp = new Agenda();

					tmp.setIDAgenda(cursor2.getInt(0)); //ID
					tmp.setTitle(cursor2.getString(1));
					tmp.setContent(cursor2.getString(2));
					tmp.setPostStartDate(cursor2.getInt(3));//comece_post_data
					tmp.setPostEndDate(cursor2.getInt(4));
					tmp.setLat(cursor2.getString(5));
					tmp.setLon(cursor2.getString(6));
					
					tmp.setLocal(cursor2.getString(7));
					tmp.setThumb(cursor2.getString(8));
					tmp.setRow_checksum(cursor2.getString(9));
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(tmp.getIDAgenda());
					tmp.setIDAgenda_categorias(categoriasAgenda);
					
					
					myList.add(tmp);

				} while (cursor2.moveToNext());
			}

			cursor2.close();
		}
		database.close();
		return myList;
	}
	
	
	
	public ArrayList<Agenda> getAgendasComCoord(String lat, String lon) {
		// Uses the same prefix rule as getAgendasComCoordCat, but over all events in one query,
		// with no category filter and no sort.
		database = dbHelper.getReadableDatabase();
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		
	
		int countLat = lat.length();
		int countLon = lon.length(); 
	
		BigDecimal latitude 	= new BigDecimal(Double.parseDouble(lat));
		BigDecimal longitude 	= new BigDecimal(Double.parseDouble(lon));
	
		latitude.setScale(0, RoundingMode.DOWN);
		longitude.setScale(0, RoundingMode.DOWN);
		
		String latitude_round 	= latitude.toString().substring(0, countLat-1);
		String longitude_round 	= longitude.toString().substring(0, countLon-1);
				
		String countQuery2 = "Select * from agenda where lat_a LIKE '"+ latitude_round.concat("%").replace(",", ".") +"' AND lon_a LIKE '"+ longitude_round.concat("%").replace(",", ".")+"'";
		Cursor cursor2 = database.rawQuery(countQuery2, null);
		
			if(cursor2.moveToFirst()){
				do{
					Agenda tmp = new Agenda();
					
					tmp.setIDAgenda(cursor2.getInt(0)); //ID
					tmp.setTitle(cursor2.getString(1));
					tmp.setContent(cursor2.getString(2));
					tmp.setPostStartDate(cursor2.getInt(3));//comece_post_data
					tmp.setPostEndDate(cursor2.getInt(4));
					tmp.setLat(cursor2.getString(5));
					tmp.setLon(cursor2.getString(6));
					
					tmp.setLocal(cursor2.getString(7));
					tmp.setThumb(cursor2.getString(8));
					tmp.setRow_checksum(cursor2.getString(9));
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(tmp.getIDAgenda());
					tmp.setIDAgenda_categorias(categoriasAgenda);
					
					
					myList.add(tmp);
					
				}while(cursor2.moveToNext());			
			}

			
			cursor2.close();
			database.close();
			return myList;
	}
	
	public ArrayList<Agenda> getAgendasComCoordFavoritos(String lat, String lon){
		
		database = dbHelper.getReadableDatabase();
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		ArrayList<Integer> coord = new ArrayList<Integer>();

		int countLat = lat.length();
		int countLon = lon.length();

		BigDecimal latitude = new BigDecimal(Double.parseDouble(lat));
		BigDecimal longitude = new BigDecimal(Double.parseDouble(lon));

		latitude.setScale(0, RoundingMode.DOWN);
		longitude.setScale(0, RoundingMode.DOWN);

		String latitude_round = latitude.toString().substring(0, countLat - 1);
		String longitude_round = longitude.toString().substring(0, countLon - 1);

		// LIKE with an empty pattern matches only empty strings, so rows with a null slug are not
		// included either.
		String queryCoord = "Select * from favoritos where slug_categoria LIKE ''";


		Cursor cursor = database.rawQuery(queryCoord, null);
		if (cursor.moveToFirst()) {
			do {
				coord.add(cursor.getInt(0));
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		for (int i = 0; i < coord.size(); i++) {

			String countQuery2 = "Select * from agenda where lat_a LIKE '"+ latitude_round.concat("%").replace(",", ".") + "' AND lon_a LIKE '"+ longitude_round.concat("%").replace(",", ".") + "' AND _idAgenda = " + coord.get(i);
			Cursor cursor2 = database.rawQuery(countQuery2, null);

			if (cursor2.moveToFirst()) {
				do {
					Agenda tmp = new Agenda();

					tmp.setIDAgenda(cursor2.getInt(0)); //ID
					tmp.setTitle(cursor2.getString(1));
					tmp.setContent(cursor2.getString(2));
					tmp.setPostStartDate(cursor2.getInt(3));//comece_post_data
					tmp.setPostEndDate(cursor2.getInt(4));
					tmp.setLat(cursor2.getString(5));
					tmp.setLon(cursor2.getString(6));
					
					tmp.setLocal(cursor2.getString(7));
					tmp.setThumb(cursor2.getString(8));
					tmp.setRow_checksum(cursor2.getString(9));
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(tmp.id);
					tmp.setIDAgenda_categorias(categoriasAgenda);
					
					
					myList.add(tmp);
				}
				while (cursor2.moveToNext());
			}

			cursor2.close();
		}

		database.close();
		
		return myList;
	}
	
	
	public ArrayList<Agenda> getLocalAgenda(){
		// Ordering is done by SQLite on postStartDate_a, so no Java sort follows; categories are
		// loaded per event while the handle is open.
		database = dbHelper.getReadableDatabase();
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		
		String ShowAllQuery = "Select * FROM agenda ORDER BY postStartDate_a";
				
		Cursor cursor = database.rawQuery(ShowAllQuery, null);
		
		if(cursor.moveToFirst()){
			do{
				Agenda agenda = new Agenda();
				agenda.setIDAgenda(cursor.getInt(0));
				agenda.setTitle(cursor.getString(1));
				agenda.setContent(cursor.getString(2));
				agenda.setPostStartDate(cursor.getInt(3));
				agenda.setPostEndDate(cursor.getInt(4));
				agenda.setLat(cursor.getString(5));
				agenda.setLon(cursor.getString(6));
				agenda.setLocal(cursor.getString(7));
				agenda.setThumb(cursor.getString(8));
				agenda.setRow_checksum(cursor.getString(9));
				ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(agenda.getIDAgenda());
				agenda.setIDAgenda_categorias(categoriasAgenda);
				
				
				myList.add(agenda);

			}while(cursor.moveToNext());			
		}
		
		cursor.close();
		database.close();
		
		return myList;						
	}
	
	public ArrayList<Integer> getCategoriasAgenda(int id_agenda){
		// Reads through the field without opening it, so callers must hold it open. Column 1 is
		// parsed with Integer.parseInt, so a null or non-numeric category value throws
		// NumberFormatException.
		ArrayList<Integer> categorias = new ArrayList<Integer>();
		
		String querycateg = "Select * FROM lista_categorias_agenda where idAgenda_lista = "+ id_agenda;
		
		Cursor cursor2 = database.rawQuery(querycateg, null);
		
		if(cursor2.moveToFirst()){
			do{
				categorias.add(Integer.parseInt(cursor2.getString(1)));
				
			}while(cursor2.moveToNext());			
		}
		
		cursor2.close();
		
		return categorias;
	}				
	
	public void deleteAgendaCat(int agenda_cat_id){
		// Removes only the category row; link rows that name this id remain.
		database = dbHelper.getWritableDatabase();
		database.delete("agenda_categorias" , "_idAgenda_categorias =?", new String[] { String.valueOf(agenda_cat_id)});
		database.close();
	}
	
	public void deleteAgendaCatTable(){
		database = dbHelper.getWritableDatabase();
		database.delete("agenda_categorias" , null, null);
		database.close();
	}
	
	
	public void updateAgendaCat(int agenda_cat_id, String title){
		// Renames the category; if no row has this id, update changes zero rows and nothing is
		// added.
		database = dbHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("name_ac", title);
		
		database.update("agenda_categorias", args, "_idAgenda_categorias = ?", new String[]{ String.valueOf(agenda_cat_id)} );
		database.close();
	}
	
	
	//FUNÇÕES PARA ADICIONAR OS FAVORITOS
	
	public void insertFavorito(int id_object, String Slug_cat){
		// Adds a row on every call, with no check for an existing one; dir_favorito or
		// agenda_favorito can be asked first.
		database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("id_object", id_object);
		values.put("slug_categoria", Slug_cat);
		
		database.insert("favoritos", null, values);
		
		database.close();
	}
	
	public void deleteFavoritoPorObjecto(int id_objeto){
		Log.i("CAPA_TAG", " Delete Favorito Por Objecto: "+ id_objeto);
		// Removes every favourite row with this object id, whatever its slug_categoria.
		database = dbHelper.getWritableDatabase();
		database.delete("favoritos", "id_object =?", new String[] { String.valueOf(id_objeto)});
		database.close();
	}
	
	
	public ArrayList<Directorio> getObjFavoritosPorCatPrincipal(String slug_cat){
		// Favourite rows whose slug_categoria matches through LIKE supply object ids, and each id
		// is looked up in directorio; ids without a directory row are skipped.
		database = dbHelper.getReadableDatabase();
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		ArrayList<Integer> ids_favoritos = new ArrayList<Integer>();

		
		String query = "Select * from favoritos where slug_categoria LIKE ?";
		
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(slug_cat) });

		if(cursor.moveToFirst()){
			do{
				ids_favoritos.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}cursor.close();
		
		for(int i=0; i < ids_favoritos.size(); i++){
			
			String query2 = "Select * from directorio where _idDirectorio = "+ ids_favoritos.get(i);

			Cursor cursor2 = database.rawQuery(query2, null);
			if(cursor2.moveToFirst()){
				do{
					Directorio dir = new Directorio();
					
					dir.setIDDirectorio(cursor2.getInt(0));
					dir.setTitle(cursor2.getString(1));
					dir.setLat(cursor2.getString(2));
					dir.setLon(cursor2.getString(3));
					dir.setContent(cursor2.getString(4));
					dir.setMorada(cursor2.getString(5));
					dir.setTelefone(cursor2.getString(6));
					dir.setEmail(cursor2.getString(7));
					dir.setWebSite(cursor2.getString(8));
					dir.setThumb(cursor2.getString(9));
					
					dir.setRow_Checksum(cursor2.getString(10));
					dir.parentSlug = cursor2.getString(11);
					
					ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(dir.getIDDirectorio());
					
					
					dir.setDirectorioCategoriasSlug(categoriasDirectorio);
	
					
					myList.add(dir);
				}while(cursor2.moveToNext());
			}cursor2.close();
		}
		database.close();
		
		return myList;
	}
	
	public ArrayList<Agenda> getFavObjAgenda(){
		// Unlike the directory variant, this matches slug_categoria with '=' rather than LIKE,
		// then loads each event with its categories and sorts by start date.
		database = dbHelper.getReadableDatabase();
		
		ArrayList<Agenda> myList = new ArrayList<Agenda>();
		ArrayList<Integer> ids_favoritos = new ArrayList<Integer>();
		
		
		// Only rows whose slug_categoria is exactly empty are taken; null slugs do not compare
		// equal.
		String query =  "Select * from favoritos where slug_categoria = ''";
		
		Cursor cursor = database.rawQuery(query, null);
		if(cursor.moveToFirst()){
			do{
				ids_favoritos.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}cursor.close();
		
		for(int i=0; i < ids_favoritos.size(); i++){
			
			String query2 = "select * from agenda where _idAgenda = " + ids_favoritos.get(i);
			
			Cursor cursor2 = database.rawQuery(query2, null);
			
			if(cursor2.moveToFirst()){
				do{
					Agenda agenda = new Agenda();
					agenda.setIDAgenda(cursor2.getInt(0));
					agenda.setTitle(cursor2.getString(1));
					agenda.setContent(cursor2.getString(2));
					agenda.setPostStartDate(cursor2.getInt(3));
					agenda.setPostEndDate(cursor2.getInt(4));
					agenda.setLat(cursor2.getString(5));
					agenda.setLon(cursor2.getString(6));
					agenda.setLocal(cursor2.getString(7));
					agenda.setThumb(cursor2.getString(8));
					agenda.setRow_checksum(cursor2.getString(9));
					ArrayList<Integer> categoriasAgenda = getCategoriasAgenda(agenda.getIDAgenda());
					agenda.setIDAgenda_categorias(categoriasAgenda);
					
					
					myList.add(agenda);
				}while(cursor2.moveToNext());
			}cursor2.close();
		
		}
		
		database.close();
		Collections.sort(myList, new CustomComparator());
		return myList;
	}
	
	// VALIDAR SE O DIRECTORIO JÁ ESTÁ NOS FAVORITOS
	public boolean dir_favorito(int dir_id){
		// True as soon as any favourite row carries this id, whichever slug it was stored under;
		// both return paths close the cursor and the database first.
		database = dbHelper.getReadableDatabase();
		
		String query = "select * from favoritos where id_object = "+ dir_id;

		Cursor cursor = database.rawQuery(query, null);
		
		if(cursor.moveToFirst()){
			cursor.close();
			database.close();
			return true;
		}
		cursor.close();
		database.close();
		return false;
	}
		
	/**
	 * Runs the same test as dir_favorito; the query looks only at id_object.
	 */
	public boolean agenda_favorito(int event_id){
		database = dbHelper.getReadableDatabase();
		String query = "select * from favoritos where id_object = "+ event_id;
		Cursor cursor = database.rawQuery(query, null);
		
		if(cursor.moveToFirst()){
			cursor.close();
			database.close();
			return true;
		}
		
		cursor.close();
		database.close();
		return false;
	}
	
	
	
	public int getCountDirectorioMainCat(String category_slug){
		// Counts entries whose parent_category_slug matches through LIKE, by fetching the rows and
		// reading getCount.
		database = dbHelper.getReadableDatabase();
		
		String query = "select * from directorio where parent_category_slug LIKE ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(category_slug) });
		int count = cursor.getCount();
		cursor.close();
		database.close();
		return count;
	}
	
	public int getCountDirectorioCat(String category_slug){
		// Counts link rows, so an entry linked twice under matching values counts twice.
		database = dbHelper.getReadableDatabase();
		
		String query = "select * from lista_categorias_directorio where _idDC_lista LIKE ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(category_slug) });
		int count = cursor.getCount();
		cursor.close();
		database.close();
		return count;
	}
	
	public int getCountDirectorioFavoritos(String category){
		// Counts favourite rows whose slug_categoria matches through LIKE.
		database = dbHelper.getReadableDatabase();
		String query = "Select * from favoritos where slug_categoria LIKE ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(category) });
		int count = cursor.getCount();
		cursor.close();
		database.close();
		return count;

	}
	
	
	
	
	
	
	
	
	//LOAD DOS DIRETÓRIOS COM AS COORDENADAS DEFINIDAS PARA LISTA DOS DIRETÓRIOS(ISTO É POSSIVEL OBTER APARTIR DA SLUG CATEGORIA)
	
	public ArrayList<Directorio> getDirectoriosComCoord(String Latitude, String longitude, String parent_slug_category){
		
		// Returns entries near the given coordinates using the same prefix rule as
		// getAgendasComCoordCat, so "38.7223" matches a stored lat_d starting "38.722". The three
		// slugs "onde-comer", "onde-ficar" and "o-que-fazer" filter directly on
		// parent_category_slug. Any other value is looked up as a category value in the link
		// table, and each linked entry is then checked against the coordinates.
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		database = dbHelper.getReadableDatabase();
		
		
		
		int countLat = Latitude.length();
		int countLon = longitude.length(); 
		
		BigDecimal latitude 	= new BigDecimal(Double.parseDouble(Latitude));
		BigDecimal longitude2 	= new BigDecimal(Double.parseDouble(longitude));
		
		latitude.setScale(0, RoundingMode.DOWN);
		longitude2.setScale(0, RoundingMode.DOWN);
		
		String latitude_round 	= latitude.toString().substring(0, countLat-1);
		String longitude_round 	= longitude2.toString().substring(0, countLon-1);
	
		if(parent_slug_category.equals("onde-comer") || parent_slug_category.equals("onde-ficar") || parent_slug_category.equals("o-que-fazer") ){
			
			String query= "Select * from directorio where lat_d LIKE '"+ latitude_round.concat("%").replace(",", ".") +"' AND lon_d LIKE '"+ longitude_round.concat("%").replace(",", ".") + "' AND parent_category_slug LIKE ?";
			
			Cursor cursor = database.rawQuery(query, new String[] { parent_slug_category });
			
			if(cursor.moveToFirst()){
				do{
					Directorio dir = new Directorio();
					
					dir.idDirectorio = cursor.getInt(0); //_idDirectorio
					dir.title = cursor.getString(1);
					
					dir.lat = cursor.getString(2); 
					dir.lon = cursor.getString(3);
					
					dir.content = cursor.getString(4);
					
					dir.morada = cursor.getString(5);
					dir.telefone = cursor.getString(6);
					dir.email = cursor.getString(7);
					dir.website = cursor.getString(8);
					
					dir.thumb = cursor.getString(9);
					dir.row_checksum = cursor.getString(10);
					dir.parentSlug = cursor.getString(11);
					
					ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(dir.getIDDirectorio());
					dir.setDirectorioCategoriasSlug(categoriasDirectorio);
					
					myList.add(dir);
					
				}while(cursor.moveToNext());			
			}
			
			cursor.close();
		}else{
			ArrayList<Integer> coord = new ArrayList<Integer>();
			
			// An entry linked to the category twice is checked and returned twice.
			String queryCoord =  "Select * from lista_categorias_directorio Where _idDC_lista LIKE ?";  
			
			Cursor cursor = database.rawQuery(queryCoord, new String[] { parent_slug_category });
			
			if(cursor.moveToFirst()){
				do{
					coord.add(cursor.getInt(0));
				}

				while(cursor.moveToNext());
			}
			cursor.close();
			

			
			for(int i=0; i<coord.size(); i++){
				
				String countQuery2 = "Select * from directorio where lat_d LIKE '"+ latitude_round.concat("%").replace(",", ".") +"' AND lon_d LIKE '"+ longitude_round.concat("%").replace(",", ".") + "' AND _idDirectorio = "+coord.get(i);

						Cursor cursor2 = database.rawQuery(countQuery2, null);
				
				
				if(cursor2.moveToFirst()){
					do{
						Directorio newdir = new Directorio();
						
						newdir.idDirectorio = cursor2.getInt(0);
						
						newdir.title = cursor2.getString(1);
						newdir.lat = cursor2.getString(2);
						newdir.lon = cursor2.getString(3);
						newdir.content = cursor2.getString(4);
						
						
						newdir.morada = cursor2.getString(5);
						newdir.telefone = cursor2.getString(6);
						newdir.email = cursor2.getString(7);
						newdir.website = cursor2.getString(8);
						
						newdir.thumb = cursor2.getString(9);
						newdir.row_checksum = cursor2.getString(10);
						newdir.parentSlug = cursor2.getString(11);
						
						ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(newdir.getIDDirectorio());
						newdir.setDirectorioCategoriasSlug(categoriasDirectorio);
				
					
						myList.add(newdir);
	
						
					}while(cursor2.moveToNext());
					
				}cursor2.close();
			}
			
		}
		
		database.close();

		return myList;
	}
	
	public ArrayList<Directorio> getFavoritosComMMCoord(String Latitude, String longitude, String MM_slug){
		// Each favourite id under MM_slug is checked against directorio with both the coordinate
		// prefixes and that same MM_slug as parent_category_slug, so a favourite filed under a
		// slug other than its entry's parent slug is not returned. Here BigDecimal is built from
		// the string itself, so its text is the input as written, with no binary expansion.
		database = dbHelper.getReadableDatabase();
		ArrayList<Directorio> myList = new ArrayList<Directorio>();
		ArrayList<Integer> coord = new ArrayList<Integer>();
		
		
		String queryCoord = "Select * from favoritos Where slug_categoria LIKE ?";
		
		Cursor cursor = database.rawQuery(queryCoord, new String[] { String.valueOf(MM_slug) });

		if(cursor.moveToFirst()){
			do{
				coord.add(cursor.getInt(0));
			
			}while(cursor.moveToNext());
		}cursor.close();

		for(int i = 0; i<coord.size(); i++){
		
			BigDecimal latitude 	= new BigDecimal(Latitude);
			BigDecimal longitude2 	= new BigDecimal(longitude);
			
			latitude.setScale(0, RoundingMode.DOWN);
			longitude2.setScale(0, RoundingMode.DOWN);
			// At most 8 characters of each coordinate, as written, are matched as a prefix. Lat
			// 38.7223 gives LIKE '38.7223%'.
			int prefix_length  =  8;
			
			// Example: longitude "-9.139345" has 9 characters, so its first 8 give "-9.13934" and
			// the pattern '-9.13934%'. Math.min keeps a shorter input such as "38.5" whole instead
			// of throwing.
			String latitude_round 	= latitude.toString().substring(0, Math.min(prefix_length, latitude.toString().length()));
			String longitude_round 	= longitude2.toString().substring(0, Math.min(prefix_length, longitude2.toString().length()));
			
			String query2 = "Select * from directorio where lat_d LIKE '"+ latitude_round.concat("%").replace(",", ".") +"' AND lon_d LIKE '"+ longitude_round.concat("%").replace(",", ".") + "' AND parent_category_slug LIKE ? AND _idDirectorio = "+coord.get(i);
			
			Cursor cursor2 = database.rawQuery(query2, new String[] { String.valueOf(MM_slug) });
			if(cursor2.moveToFirst()){
				do{
					Directorio newdir = new Directorio();
					
					newdir.idDirectorio = cursor2.getInt(0);
					
					newdir.title = cursor2.getString(1);
					newdir.lat = cursor2.getString(2);
					newdir.lon = cursor2.getString(3);
					newdir.content = cursor2.getString(4);
					
					
					newdir.morada = cursor2.getString(5);
					newdir.telefone = cursor2.getString(6);
					newdir.email = cursor2.getString(7);
					newdir.website = cursor2.getString(8);
					
					newdir.thumb = cursor2.getString(9);
					newdir.row_checksum = cursor2.getString(10);
					newdir.parentSlug = cursor2.getString(11);
					
					ArrayList<String> categoriasDirectorio = getCategoriasDirectorio(newdir.getIDDirectorio());
					newdir.setDirectorioCategoriasSlug(categoriasDirectorio);
			
				
					myList.add(newdir);
					
					
				}while(cursor2.moveToNext());
			}cursor2.close();
	
		}
		
		database.close();
		
		return myList;
	}
	
	

	
	public void deleteDataBase(){
		
	
		
		
		// Link and favourite tables are emptied before the entry and event tables they point to;
		// only rows are removed, and the tables remain.
		database = dbHelper.getWritableDatabase();
		
		if(database != null){
			/*Apaga todos os dados das tabelas - favoritos, lista_categorias_agenda, 
			lista_categorias_directorio, agenda, directorio, agenda_categorias,
			directorio_categorias e actualizacoes*/
			database.execSQL("DELETE FROM favoritos");
			database.execSQL("DELETE FROM lista_categorias_agenda");
			database.execSQL("DELETE FROM lista_categorias_directorio");
			
			database.execSQL("DELETE FROM agenda");
			database.execSQL("DELETE FROM directorio");

			
			database.execSQL("DELETE FROM agenda_categorias");

			database.execSQL("DELETE FROM directorio_categorias");
			database.execSQL("DELETE FROM actualizacoes");
			
		}
		
		database.close();
		
		
	}
	
	
	
	public void deleteAllDirectorios(boolean delete_images, Context context){
		
		// Start time for the elapsed-seconds log at the end; integer division reports 2500 ms as
		// 2.
		long time = System.currentTimeMillis();
		
		// With delete_images set, entries are loaded first (categories included) so that each
		// image file and its favourites can be deleted; each favourite delete opens and closes its
		// own handle. Without the flag, favourites of directory entries remain.
		if(delete_images){
			ArrayList<Directorio> all_directorios = getAllDirectorios();
			if(all_directorios != null){
				for(Directorio dir : all_directorios){
					dir.deleteImage(context);
					deleteFavoritoPorObjecto(dir.idDirectorio);
				}
			}
		}
		
		
		// Runs after the loop's handles are closed and clears the links before the entries.
		database = dbHelper.getWritableDatabase();
		
		if(database != null){
			database.execSQL("DELETE FROM lista_categorias_directorio");
			database.execSQL("DELETE FROM directorio");
		}
		
		database.close();
		
		Log.d("CAPA_TAG", " Fim da elimina\ufffd\ufffdo de todos os directorios em: "+ (System.currentTimeMillis()-time)/1000 + " sec ;)");
		
	}
	
	
	public void deleteAllAgenda(boolean delete_images, Context context){
		
		long time = System.currentTimeMillis();
		
		
		// Events are always loaded so that their favourites can be removed; their images are
		// deleted only when delete_images is set.
		ArrayList<Agenda> all_agenda = getLocalAgenda();
		if(all_agenda != null){
			for(Agenda agenda : all_agenda){
				if(delete_images){
					agenda.deleteImage(context);
				}
				deleteFavoritoPorObjecto(agenda.id);
			}
		}
		
		
		database = dbHelper.getWritableDatabase();
		
		if(database != null){
			database.execSQL("DELETE FROM lista_categorias_agenda");
			database.execSQL("DELETE FROM agenda");
		}
		
		database.close();
		
		Log.d("CAPA_TAG", " Fim da elimina\ufffd\ufffdo de todos os directorios em: "+ (System.currentTimeMillis()-time)/1000 + " sec ;)");
		
	}
	
	
	/*	---	COMPARADORES	---	*/
	
	public class CustomComparator implements Comparator<Agenda> {
	    /**
	     * Orders events ascending by whatever getStartDate returns, through its compareTo. It is
	     * declared as an inner class, so code outside the adapter needs an adapter instance to
	     * create one.
	     */
	    @Override
	    public int compare(Agenda dates1, Agenda dates2) {
	        return dates1.getStartDate().compareTo(dates2.getStartDate());
	       }
	}
	 
	/**
	 * Orders update rows ascending by funcao; getAllLocal uses it.
	 */
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes>{
		@Override
		public int compare(Actualizacoes lhs, Actualizacoes rhs) {
			return lhs.getFuncao().compareTo(rhs.getFuncao());
		}
	}
	
	/**
	 * Orders agenda categories ascending through the name field's compareTo;
	 * getAgendaCategoriasWithAgendas uses it.
	 */
	public class ComparatorAgendaCatName implements Comparator<AgendaCategorias>{
		@Override
		public int compare(AgendaCategorias lhs, AgendaCategorias rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	}
	
	/**
	 * Orders directory categories ascending through the name field's compareTo;
	 * getDirectorioCategoriasWithDirectorios uses it.
	 */
	public class ComparatorDirCatName implements Comparator<DirectorioCategorias>{
		@Override
		public int compare(DirectorioCategorias lhs, DirectorioCategorias rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	}
	
	
}
