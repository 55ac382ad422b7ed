/*
 * Holds the values shared by the request builders that extend it: language, device, the name of
 * the remote function, and a municipality slug. Subclasses assign these fields directly in their
 * constructors and read them back through the getters while assembling a query string.
 */
package com.renrenia.querybuilders;

public class QueryBuilder {
	
	public String idioma;
	public String device;
	public String funcao_get;
	public String municipioSlug;
	
	/**
	 * Package-private, so only classes in this package can create one with every field null.
	 */
	QueryBuilder(){
	}

	public QueryBuilder(String idioma, String device, String funcao_get, String municipioSlug) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = funcao_get;
		this.municipioSlug = municipioSlug;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getFuncao() {
		return funcao_get;
	}

	public void setFuncao(String funcao_get) {
		this.funcao_get = funcao_get;
	}

	public String getMunicipioSlug() {
		return municipioSlug;
	}

	public void setMunicipioSlug(String municipioSlug) {
		this.municipioSlug = municipioSlug;
	}
	
	

}
