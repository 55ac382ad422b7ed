/*
 * Holds one agenda category (id, name, slug) read from a JSON object; any key missing from the
 * object keeps the defaults set by init, 0 and empty strings.
 */
package com.renrenia.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agenda category parsed from JSON. Unlike the directory categories it has no children.
 */
public class AgendaCategorias
{
	public int id;
	
	public String name;
	public String slug;
	
	public AgendaCategorias()
	{
		init();
	}
	
	public AgendaCategorias(JSONObject _category) throws JSONException
	{
		init();
		
		// The id is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		if (_category.has("id"))
			this.id = Integer.parseInt(_category.getString("id"));
		if (_category.has("name"))
			this.name = _category.getString("name");
		if (_category.has("slug"))
			this.slug = _category.getString("slug");
	}
	
	public void init()
	{
		id = 0;
		name = "";
		slug = "";
	}
	
	public int getIDAgenda_categorias()
	{
		return id;
	}
	
	public void setIDAgenda_categorias(int id)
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
	
}
