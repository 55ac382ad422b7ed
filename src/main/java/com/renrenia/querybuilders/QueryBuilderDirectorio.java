/*
 * Builds the directory request for a municipality and a category. The constructor fixes the
 * function to m_get_directorio, and buildQuery adds a json[categoria] pair after the municipality,
 * which buildURL then wraps through URLBuilder.
 */
package com.renrenia.querybuilders;

public class QueryBuilderDirectorio extends QueryBuilder {
	public String municipio;
	public String categoria;

	QueryBuilderDirectorio() {
	}

	public QueryBuilderDirectorio(String idioma, String device,
			String municipio, String categoria) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "m_get_directorio";
		this.municipio = municipio;
		this.categoria = categoria;
	}

	/**
	 * The F prefix keeps this getter apart from the inherited getFuncao.
	 */
	public String getFCategoria() {
		return categoria;
	}

	public void setFCategoria(String categoria) {
		this.categoria = categoria;
	}

	public String getMunicipio() {
		return municipio;
	}

	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public String buildQuery() {
		// Both the municipio and the categoria are inserted raw, so characters such as & or spaces
		// in either one pass through unencoded.
		String query = "?lang=" + getIdioma() + "&json[device]=" + getDevice()
				+ "&json[f]=" + getFuncao() + "&json[municipio]="
				+ getMunicipio() + "&json[categoria]=" + getFCategoria();
		return query;
	}
	
	public String buildURL(){
		URLBuilder urlBuilder = new URLBuilder();
		return urlBuilder.getURL(buildQuery());
	}
}
