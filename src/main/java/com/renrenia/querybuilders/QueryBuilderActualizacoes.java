/*
 * Builds the request for a municipality's checksum. The constructor fixes the function to
 * m_get_checksum, buildQuery joins language, device, function and municipio into a query string,
 * and buildURL passes that string to URLBuilder.
 */
package com.renrenia.querybuilders;

public class QueryBuilderActualizacoes extends QueryBuilder {
	public String municipio;

	QueryBuilderActualizacoes() {
	}

	public QueryBuilderActualizacoes(String idioma, String device,
			String municipio) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "m_get_checksum";
		this.municipio = municipio;
	}

	public String getMunicipio() {
		return municipio;
	}

	public String buildQuery() {
		// Values are concatenated without URL encoding, and a null field appears as the text
		// "null".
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
