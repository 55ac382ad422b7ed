/*
 * Holds one language option: an id string, a description and an active flag, which init resets to
 * "", "" and 0.
 */
package com.renrenia.objects;

public class Idioma
{
	public String id_idioma;
	public String descricao_idioma;
	public int idioma_activo;

	public Idioma()
	{
		init();
	}
	
	public Idioma(String idioma, String descricao)
	{
		init();
		
		id_idioma = idioma;
		descricao_idioma = descricao;
	}
	
	public void init()
	{
		id_idioma = "";
		descricao_idioma = "";
		idioma_activo = 0;
	}
}
