/*
 * Builds the directory-categories request, taking the municipality from the inherited
 * municipioSlug and fixing the function to m_get_directorio_categories.
 */
package com.renrenia.querybuilders;

public class QueryBuilderDirectorioCategorias extends QueryBuilder {

	QueryBuilderDirectorioCategorias() {
	}

	public QueryBuilderDirectorioCategorias(String idioma, String device,
			String municipioSlug) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "m_get_directorio_categories";
		this.municipioSlug = municipioSlug;
	}

	public String buildQuery() {
		String query = "?lang=" + getIdioma() + "&json[device]=" + getDevice()
				+ "&json[f]=" + getFuncao() + "&json[municipio]="
				+ getMunicipioSlug();
		return query;
	}

	public String buildURL() {
		URLBuilder urlBuilder = new URLBuilder();
		return urlBuilder.getURL(buildQuery());
	}

}
