/*
 * Builds a send_mail request carrying an item id and the message fields. The four mail values are
 * URL-encoded and the language and device are not. buildURL passes the finished query to
 * URLBuilder.
 */
package com.renrenia.querybuilders;

import java.net.URLEncoder;

public class QueryBuilderSendEmail extends QueryBuilder {

	QueryBuilderSendEmail() {

	}

	public QueryBuilderSendEmail(String idioma, String device,
			int id, String mail_to, String mail_from, String name_from,
			String mail_msg) {
		super();
		this.idioma = idioma;
		this.device = device;
		this.funcao_get = "send_mail";
		this.id = id;
		this.mail_to = mail_to;
		this.mail_from = mail_from;
		this.name_from = name_from;
		this.mail_msg = mail_msg;
	}

	public String mail_to;
	public String mail_from;
	public String name_from;
	public String mail_msg;
	public int id;

	public String buildQuery() {
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into +. A null mail field throws NullPointerException here.
		return "?lang=" + getIdioma() + "&json[device]=" + getDevice()
				+ "&json[f]=" + funcao_get + "&json[id]=" + id + "&json[mail_to]="
				+ URLEncoder.encode(mail_to) + "&json[mail_from]="
				+ URLEncoder.encode(mail_from) + "&json[mail_from_name]="
				+ URLEncoder.encode(name_from) + "&json[mail_msg]="
				+ URLEncoder.encode(mail_msg);
	}
	
	public String buildURL(){
		URLBuilder urlBuilder = new URLBuilder();
		return urlBuilder.getURL(buildQuery());
	}

}
