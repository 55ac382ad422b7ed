/*
 * Defines a local SQLite schema of eight tables as name constants and CREATE TABLE strings, and
 * opens it through SQLiteOpenHelper. The helper calls onCreate when the database file does not
 * exist yet and onUpgrade when its stored version is below DATABASE_VERSION; onUpgrade drops every
 * table and calls onCreate again, so upgrades discard all local rows. The public constants let
 * queries use the same table and column names as the schema.
 */
package com.renrenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper stores this in the file; raising it from 3 to 4 makes the next open call
	 * onUpgrade(db, 3, 4) and wipe all data, while lowering it reaches the default onDowngrade,
	 * which throws.
	 */
	public static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "tomi.db";
    
	/**
	 * Favourites have a composite key of object id and category slug, so one id may be saved under
	 * several slugs, but inserting the same pair twice breaks the key.
	 */
	public static final String TABLE_FAVORITOS = "favoritos";
	public static final String KEY_IDOBJECT = "id_object";
	public static final String KEY_SLUG_CATEGORIA_PRINCIPAL = "slug_categoria";
	
	public static final String TABLE_DIRECTORIO_CATEGORIAS = "directorio_categorias";
	/**
	 * INTEGER PRIMARY KEY makes this the rowid alias, as with the directorio and agenda ids; an
	 * insert that omits it gets one more than the largest id in the table.
	 */
	public static final String KEY_IDDIRECTORIO_CATEGORIAS = "_idDirectorioCategorias";
	public static final String KEY_NAME_DC = "name_dc";
	public static final String KEY_SLUG_DC = "slug_dc";
	/**
	 * No REFERENCES clause is declared, so nothing in the schema checks that the parent id exists.
	 */
	public static final String KEY_IDPARENT = "idParent_dc";	
	
	public static final String TABLE_NAME_DIRECTORIO = "directorio";
	public static final String IDDIRECTORIO = "_idDirectorio";
	public static final String TITLE_D = "title_d";
	/**
	 * Coordinates are TEXT, so SQLite compares them as strings: "10.5" sorts before "9.1"; numeric
	 * handling has to happen in queries or code.
	 */
	public static final String LAT_D = "lat_d";
	public static final String LON_D = "lon_d";
	public static final String CONTENT_D = "content_d";
	public static final String MORADA_D = "morada_d";
	public static final String TELEFONE_D = "telefone_d";
	public static final String EMAIL_D = "email_d";	
	public static final String WEBSITE_D = "website_d";
	public static final String THUMB_D = "thumb_d";
	public static final String ROW_CHECKSUM_D = "row_checksum_d";
	public static final String PARENT_CATEGORY_SLUG = "parent_category_slug";
	
	public static final String TABLE_LISTA_CATEGORIAS_DIRECTORIO = "lista_categorias_directorio";
	/**
	 * Link table between directory entries and their categories; its key on both ids lets an entry
	 * have many categories but each pair only once.
	 */
	public static final String KEY_LISTA_IDDIRECTORIO = "_idDirectorio_lista";
	public static final String KEY_LISTA_IDDIRECTORIO_CATEGORIAS = "_idDC_lista";
	
	public static final String TABLE_ACTUALIZACAO = "actualizacoes";
	/**
	 * The key is funcao plus idParent_category (a text column), so the table holds one checksum
	 * row per pair; a plain insert of an existing pair fails, so changing a checksum needs an
	 * update or a replace.
	 */
	public static final String KEY_FUNCAO = "funcao";
	public static final String KEY_CHECKSUM_ACTUALIZACAO = "checksum";
	public static final String KEY_IDPARENT_CATEGORY_ACT = "idParent_category";
	public static final String KEY_SLUG_ACT = "slug_act";
	
	public static final String TABLE_AGENDA_CATEGORIAS = "agenda_categorias";
	public static final String KEY_IDAGENDA_CATEGORIAS = "_idAgenda_categorias";
	public static final String KEY_NAME_AC = "name_ac";
	public static final String KEY_SLUG_AC = "slug_agendac";
	
	public static final String TABLE_AGENDA = "agenda";
	public static final String KEY_IDAGENDA = "_idAgenda";
	public static final String KEY_TITLE_A = "title_A";
	public static final String KEY_CONTENT_A = "content_a";
	/**
	 * Agenda dates are INTEGER, so unlike the text coordinates they compare and sort numerically.
	 */
	public static final String KEY_POSTSTARTDATE_A = "postStartDate_a";
	public static final String KEY_POSTENDDATE_A = "postEndDate_a";	
	public static final String KEY_LAT_A = "lat_a";
	public static final String KEY_LON_A = "lon_a";
	public static final String KEY_LOCAL_A = "local_a";
	public static final String KEY_IMAGE_A = "image_a";
	public static final String KEY_THUMB_A = "thumb_a";
	public static final String KEY_ROW_CHECKSUM_A = "row_checksum_a";
	
	public static final String TABLE_LISTA_CATEGORIAS_AGENDA = "lista_categorias_agenda";
	public static final String KEY_LISTA_AGENDA_IDAGENDA = "idAgenda_lista";
	public static final String KEY_LISTA_AGENDA_IDAGENDA_CATEGORIA = "idAC_lista";
	
	//Table favoritos
	public static final String CREATE_TABLE_FAVORITOS = "CREATE TABLE " + TABLE_FAVORITOS + " ( " + KEY_IDOBJECT + " INTEGER, " + KEY_SLUG_CATEGORIA_PRINCIPAL
			+ " TEXT, primary key (" + KEY_IDOBJECT + ", " + KEY_SLUG_CATEGORIA_PRINCIPAL + "));";
	
	//Table actualizacoes = lista de funcoes
	public static final String CREATE_TABLE_ACTUALIZACAO = "create table " + TABLE_ACTUALIZACAO + "( " + KEY_FUNCAO + " text, " + KEY_CHECKSUM_ACTUALIZACAO
			+ " text, " + KEY_IDPARENT_CATEGORY_ACT + " text, " + KEY_SLUG_ACT + " text,  primary key (" + KEY_FUNCAO + ", " + KEY_IDPARENT_CATEGORY_ACT + "));"; 
	
	//Table directorio_categorias
	public static final String CREATE_TABLE_DIRECTORIO_CATEGORIAS = "create table " + TABLE_DIRECTORIO_CATEGORIAS + " ( " 
			+ KEY_IDDIRECTORIO_CATEGORIAS + " integer primary key, " + KEY_NAME_DC + " text, " + KEY_SLUG_DC + " text, " + KEY_IDPARENT + " integer);";
	
	//Table directorio
	public static final String CREATE_TABLE_DIRECTORIO = "create table " + TABLE_NAME_DIRECTORIO + "( " + IDDIRECTORIO + " integer primary key, " +
			TITLE_D + " text, " + LAT_D + " text, " + LON_D + " text, " + CONTENT_D + 
			" text, " + MORADA_D + " text, " + TELEFONE_D + " text, " + EMAIL_D + " text, " + WEBSITE_D + " text, " + THUMB_D + " text, "
			+ ROW_CHECKSUM_D + " text, " + PARENT_CATEGORY_SLUG + " text" + ");";
	
	//Table lista_categorias_directorio
	public static final String CREATE_TABLE_LISTA_DC ="create table " + TABLE_LISTA_CATEGORIAS_DIRECTORIO + "( " + KEY_LISTA_IDDIRECTORIO + " integer, " + 
			KEY_LISTA_IDDIRECTORIO_CATEGORIAS + " integer, " + "primary key (" + KEY_LISTA_IDDIRECTORIO + ", " + KEY_LISTA_IDDIRECTORIO_CATEGORIAS + "));";
	
	//Table agenda_categorias
	public static final String CREATE_TABLE_AGENDA_CATEGORIAS = "CREATE TABLE " + TABLE_AGENDA_CATEGORIAS + "( " + KEY_IDAGENDA_CATEGORIAS 
			+ " INTEGER PRIMARY KEY, " + KEY_NAME_AC + " TEXT, " + KEY_SLUG_AC + " TEXT);";
	
	//Table agenda
	public static final String CREATE_TABLE_AGENDA = "CREATE TABLE " + TABLE_AGENDA + " (" +  KEY_IDAGENDA + " INTEGER PRIMARY KEY, " + KEY_TITLE_A
			+ " TEXT, " + KEY_CONTENT_A + " TEXT, " + KEY_POSTSTARTDATE_A + " INTEGER, " + KEY_POSTENDDATE_A + " INTEGER, " +  KEY_LAT_A + " TEXT, "
			+ KEY_LON_A + " TEXT, " + KEY_LOCAL_A + " TEXT, " + KEY_THUMB_A + " TEXT, " + KEY_ROW_CHECKSUM_A + " TEXT);";
	
	//Table lista_categorias_agenda
	public static final String CREATE_TABLE_LISTA_CATEGORIAS_AGENDA= "CREATE TABLE " + TABLE_LISTA_CATEGORIAS_AGENDA + "( " + KEY_LISTA_AGENDA_IDAGENDA + " INTEGER, " + 
			KEY_LISTA_AGENDA_IDAGENDA_CATEGORIA + " TEXT, " + "primary key (" + KEY_LISTA_AGENDA_IDAGENDA + ", " + KEY_LISTA_AGENDA_IDAGENDA_CATEGORIA + "));";
	

	/**
	 * Only records name and version; the file is opened, created or upgraded on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * The helper runs this inside a transaction, so if one CREATE fails no table is kept and the
	 * next open retries onCreate.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// No CREATE string declares foreign keys, so these statements can run in any order.
		db.execSQL(CREATE_TABLE_FAVORITOS);		

		db.execSQL(CREATE_TABLE_ACTUALIZACAO);
					
		db.execSQL(CREATE_TABLE_DIRECTORIO_CATEGORIAS);

		db.execSQL(CREATE_TABLE_DIRECTORIO);

		db.execSQL(CREATE_TABLE_LISTA_DC);
	
		db.execSQL(CREATE_TABLE_AGENDA_CATEGORIAS);
		
		db.execSQL(CREATE_TABLE_AGENDA);
		
		db.execSQL(CREATE_TABLE_LISTA_CATEGORIAS_AGENDA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		Log.d("CAPA_TAG", "onUpgrade database !!! " );

		// IF EXISTS keeps the upgrade from failing when an older database lacks one of the tables;
		// the eight drops match the eight tables onCreate makes.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITOS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTA_CATEGORIAS_DIRECTORIO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DIRECTORIO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIRECTORIO_CATEGORIAS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTA_CATEGORIAS_AGENDA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA_CATEGORIAS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTUALIZACAO);
	
		// Recreating from the current strings leaves the schema of a fresh install, with
		// favourites and every other row gone.
		onCreate(db);
	}
}
