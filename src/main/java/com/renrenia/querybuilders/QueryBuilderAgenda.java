/*
 * Builds the agenda request for one municipality. The constructor fixes the function to
 * m_get_agenda, and buildQuery and buildURL chain in that order to produce the address.
 */
package com.renrenia.querybuilders;

public class QueryBuilderAgenda extends QueryBuilder {
	public String municipio;

	QueryBuilderAgenda() {
	}

	public QueryBuilderAgenda(String idioma, String device, String municipio) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "m_get_agenda";
		this.municipio = municipio;
	}

	public String getMunicipio() {
		return municipio;
	}

	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public String buildQuery() {
		// With idioma "gl", device "android" and municipio "x", this yields
		// ?lang=gl&json[device]=android&json[f]=m_get_agenda&json[municipio]=x.
		String query = "?lang=" + getIdioma() + "&json[device]=" + getDevice()
				+ "&json[f]=" + getFuncao() + "&json[municipio]="
				+ getMunicipio();
		return query;
	}
	
	public String buildURL(){
		URLBuilder urlBuilder = new URLBuilder();
		return urlBuilder.getURL(buildQuery());
	}
}
