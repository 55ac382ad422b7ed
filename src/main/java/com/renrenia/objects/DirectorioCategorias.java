/*
 * Models a directory category with an id, name, slug, parent id and child list, built empty or
 * from JSON. The JSON constructor reads one level of "childs". Each child gets its id, name and
 * slug, this category's id as idParent and an empty child list, and nesting inside a child is not
 * read.
 */
package com.renrenia.objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectorioCategorias
{
	public int id;
	
	public String name;
	public String slug;
	public int idParent;

	public ArrayList<DirectorioCategorias> arrayCat;
	
	public DirectorioCategorias()
	{
		init();
	}
	
	/**
	 * id arrives as a string and is parsed, e.g. "12" becomes 12; a non-numeric id throws
	 * NumberFormatException. Without "id" it stays 0 and every child gets parent 0. Each child
	 * needs id, name and slug, or JSONException is thrown.
	 */
	public DirectorioCategorias(JSONObject _category) throws JSONException
	{
		init();
		
		if (_category.has("id"))
			this.id = Integer.parseInt(_category.getString("id"));
		int idTemp = this.id;
		if (_category.has("name"))
			this.name = _category.getString("name");
		if (_category.has("slug"))
			this.slug = _category.getString("slug");
		this.idParent = 0;
		
		if (_category.has("childs"))
		{
			JSONObject objCategorias;
			for (int i = 0; i < _category.getJSONArray("childs").length(); i++)
			{
				objCategorias = _category.getJSONArray("childs").getJSONObject(i);
				DirectorioCategorias directorioCat = new DirectorioCategorias();
				
				directorioCat.setIDDirectorioCategorias(Integer.parseInt(objCategorias.getString("id")));
				directorioCat.setName(objCategorias.getString("name"));
				directorioCat.setSlug(objCategorias.getString("slug"));
				directorioCat.setIDParent(idTemp);
				directorioCat.setArrayCategorias(new ArrayList<DirectorioCategorias>());
				
				arrayCat.add(directorioCat);
			}
		}
	}
	
	public void init()
	{
		id = 0;
		name = "";
		slug = "";
		arrayCat = new ArrayList<DirectorioCategorias>();
		idParent = 0;
	}
	
	public int getIDDirectorioCategorias()
	{
		return id;
	}
	
	public void setIDDirectorioCategorias(int id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getSlug()
	{
		return slug;
	}
	
	public void setSlug(String slug)
	{
		this.slug = slug;
	}
	
	public int getIDParent()
	{
		return idParent;
	}
	
	public void setIDParent(int parent)
	{
		this.idParent = parent;
	}
	
	public ArrayList<DirectorioCategorias> getArrayCategorias()
	{
		return arrayCat;
	}
	
	public void setArrayCategorias(ArrayList<DirectorioCategorias> cat)
	{
    	arrayCat = new ArrayList<DirectorioCategorias>();
    	arrayCat = cat;
	}
	
}
