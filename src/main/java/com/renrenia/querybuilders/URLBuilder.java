package com.renrenia.querybuilders;

/**
 * Joins the guide server's address with a query. The address is one setting, the system property
 * "guide.server", by default the stub server on this machine (stubs/server).
 */
public class URLBuilder {

	public static final String SERVER_PROPERTY = "guide.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8765/";

	public String getURL(String query) {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + query;
	}

}
