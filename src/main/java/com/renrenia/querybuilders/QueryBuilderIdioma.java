/*
 * Builds the request for the list of languages. It sends only language, device and the fixed
 * m_get_languages function, with no municipality.
 */
package com.renrenia.querybuilders;

public class QueryBuilderIdioma extends QueryBuilder {

	QueryBuilderIdioma() {
	}

	public QueryBuilderIdioma(String idioma, String device) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "m_get_languages";
	}

	public String buildQuery() {
		String query = "?lang=" + getIdioma() + "&json[device]=" + getDevice()
				+ "&json[f]=" + getFuncao();
		return query;
	}
	
	public String buildURL(){
		URLBuilder urlBuilder = new URLBuilder();
		return urlBuilder.getURL(buildQuery());
	}

}
