/*
 * Holds one entry of the server's update checksums: a function key, its checksum, and, for
 * directory rows, a parent id and a slug. getAllRemote turns a checksum JSON object into a list of
 * these entries. It reads four keys in alphabetical order and expands directorio_chksum into one
 * entry per array row. getURLActualizacao maps an entry's function key to the matching query
 * builder and returns the URL that refetches that data. That URL uses the language saved under
 * idIdioma in the "preferences" SharedPreferences (default "pt") and the municipio string
 * resource. The nested comparator sorts entries by function key in the same alphabetical order.
 */
package com.renrenia.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrenia.querybuilders.QueryBuilderActualizacoes;
import com.renrenia.querybuilders.QueryBuilderAgenda;
import com.renrenia.querybuilders.QueryBuilderAgendaCategorias;
import com.renrenia.querybuilders.QueryBuilderDirectorio;
import com.renrenia.querybuilders.QueryBuilderDirectorioCategorias;
import com.renrenia.querybuilders.QueryBuilderIdioma;
import com.bririnix.caminha.R;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actualizacoes {
	
	String funcao;
	String checksum;
	String parent_category_id;
	String slug;
	
	public Actualizacoes(){
		
	}

	/**
	 * init() runs first, but all four fields are then overwritten by the arguments.
	 */
	public Actualizacoes(String funcao, String checksum, String pcid, String slug) {
		init();
		this.funcao = funcao;
		this.checksum = checksum;
		this.parent_category_id = pcid;
		this.slug = slug;
	}

	public void init() {
		funcao = "";
		checksum = "";
		parent_category_id = "";
		slug = " ";
	}
	
	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public String getParentCategoryID(){
		return this.parent_category_id;
	}
	
	public void setParentCategoryID( String parentID ){
		this.parent_category_id = parentID;
	}

	

	public String getSlug() {
		return this.slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	/**
	 * Returns an empty string when the function key matches none of the six branches. matches()
	 * takes a regex, but none of these keys holds a regex metacharacter, so each test acts as an
	 * exact comparison.
	 */
	public String getURLActualizacao(Context con) {
		String url = "";
		
		String funcao_alteracao = this.getFuncao();
		String slug = this.getSlug();
		
		SharedPreferences shared_preferences = con.getSharedPreferences("preferences", Context.MODE_PRIVATE);	
				
		//Construir URL
		if (funcao_alteracao.matches("directorio_chksum")){
			// Only the directory request is narrowed by this entry's slug; the other builders use
			// nothing from the entry beyond its function key.
			QueryBuilderDirectorio QueryBuild = new QueryBuilderDirectorio( shared_preferences.getString("idIdioma", "pt"), "sample",con.getResources().getString(R.string.municipio), slug);
			url = QueryBuild.buildURL();
	        
		} else if (funcao_alteracao.matches("directorio_categorias_chksum")){
			QueryBuilderDirectorioCategorias QueryBuild = new QueryBuilderDirectorioCategorias( shared_preferences.getString("idIdioma", "pt"), "sample",con.getResources().getString(R.string.municipio));
	        url = QueryBuild.buildURL();
	        
		} else if (funcao_alteracao.matches("agenda_chksum")){
			QueryBuilderAgenda QueryBuild = new QueryBuilderAgenda( shared_preferences.getString("idIdioma", "pt"),"sample",con.getResources().getString(R.string.municipio));
			url = QueryBuild.buildURL();
	        
		} else if (funcao_alteracao.matches("agenda_categorias_chksum")){
			QueryBuilderAgendaCategorias QueryBuild = new QueryBuilderAgendaCategorias( shared_preferences.getString("idIdioma", "pt"),"sample",con.getResources().getString(R.string.municipio));
	        url = QueryBuild.buildURL();
	        
		} else if (funcao_alteracao.matches("languages_chksum")){
			QueryBuilderIdioma QueryBuild = new QueryBuilderIdioma( shared_preferences.getString("idIdioma", "pt"), "sample");
	        url = QueryBuild.buildURL();
			
		} else if (funcao_alteracao.matches("m_get_checksum")){
			// The checksum request itself gets the device key resource where the data builders get
			// the "sample" argument.
			QueryBuilderActualizacoes QueryBuild = new QueryBuilderActualizacoes( shared_preferences.getString("idIdioma", "pt"), con.getString(R.string.Key_device), con.getString(R.string.municipio));
			url = QueryBuild.buildURL();
		}
		
		return url;
	}
	
	//Metodo cria array com funcao, chksum, id e slug das rows
	public static ArrayList<Actualizacoes> getAllRemote(JSONObject JsonObj) { 
		// Returns null if the directorio_chksum array is absent or malformed, or if JsonObj is
		// null; a missing plain key only drops that entry. Example:
		// {"agenda_chksum":"a1","directorio_chksum":[row1,row2]} yields three entries,
		// agenda_chksum first and then the two directory rows.
		ArrayList<Actualizacoes> arrayRemote = new ArrayList<Actualizacoes>();
		JSONObject row;
		
		//Ordem das funcoes alfabetica
		ArrayList<String> funcoes = new ArrayList<String>();
		funcoes.add( "agenda_categorias_chksum" );
		funcoes.add( "agenda_chksum" );
		funcoes.add( "directorio_categorias_chksum" );
		funcoes.add( "directorio_chksum" );
				
		int TamanhoArray = funcoes.size();
		for( int i = 0; i < TamanhoArray; i++){
			Actualizacoes actualizacao = null;
			// The == identity test holds here because both sides are the same compile-time
			// literal, which Java interns.
			if (funcoes.get(i) == "directorio_chksum"){
				try {
					//Pede o array
					JSONArray JsonDirectorio = JsonObj.getJSONArray("directorio_chksum");
					//Tamanho do array
					int TamanhoDirectorio = JsonDirectorio.length();
					
					for(int j=0; j < TamanhoDirectorio; j++ ) {
						//Usar clausula JSONOBject para ir buscar a row
						row = JsonDirectorio.getJSONObject(j);
						actualizacao = new Actualizacoes(funcoes.get(i),row.getString("chksum"),row.getString("id"),row.getString("slug")); 
						arrayRemote.add(actualizacao);
					}
				} catch (JSONException e) {
					// directorio_chksum is the last key in the list, so after this the loop ends
					// and the whole result is null, discarding entries already read.
					arrayRemote = null;
				}  
			} else {
				try {
					// Plain keys carry a single checksum string, so parent id and slug stay empty.
					actualizacao = new Actualizacoes(funcoes.get(i),JsonObj.getString(funcoes.get(i)),"","");
					arrayRemote.add(actualizacao);
				} catch (JSONException e) {
					// A missing key adds nothing to the list.
					e.printStackTrace();
				} catch (NullPointerException e){
					// A null JsonObj throws here on the first key, agenda_categorias_chksum, so
					// parsing ends at once with null.
					return null;
				}
			}
						
		}

		return arrayRemote;
	}
	
	//Comparador de Strings
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes> { 
		/**
		 * Uses lexicographic String.compareTo, so a sort gives the same order as the key list in
		 * getAllRemote. Being a non-static inner class, it can only be created through an
		 * enclosing Actualizacoes instance.
		 */
		public int compare(Actualizacoes o1, Actualizacoes o2) {
		   return o1.getFuncao().compareTo(o2.getFuncao());
		}
	}
	
}
