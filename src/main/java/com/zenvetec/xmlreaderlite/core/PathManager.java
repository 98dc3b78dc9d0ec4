package com.zenvetec.xmlreaderlite.core;

import android.content.Context;

import java.io.File;

public class PathManager {

	private Context cont;

	public PathManager(Context contx) {
		this.cont = contx;
	}

	/**
	 * Absolute path under the app's private data directory, for example
	 * /data/data/<package>/reader-core/templates/template_default.html. A null name yields a path
	 * ending in "null". Existence is not checked.
	 */
	public static String getPathForTemplateNamed(String templateName,
			Context cont) {
		String filePath = "";
		String uri = "";
		uri = File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "templates"
				+ File.separator + templateName;
		filePath = uri;
		return filePath;
	}

	public static String getPathForStyleNamed(String styleName, Context cont) {
		String filePath = "";
		String uri = "";
		uri = File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "themes" + File.separator
				+ styleName;
		filePath = uri;
		return filePath;
	}

	/**
	 * Returns a bare file name, not a path; ReaderCore substitutes it into the template as-is. The
	 * same holds for getCorePath and getCurrentDownloadedUrlPath.
	 */
	public static String getJqueryPath(Context cont) {
		String filePath = "";
		String uri = "";
		uri = "jquery-2.0.0.min.js";
		filePath = uri;
		return filePath;
	}

	public static String getCorePath(Context cont) {
		String filePath = "";
		String uri = "";
		uri = "xmlreader.js";
		filePath = uri;
		return filePath;
	}

	public static String getCurrentDownloadedUrlPath(Context cont) {
		String filePath = "";
		String uri = "";
		uri = "current.xml";
		filePath = uri;
		return filePath;
	}
	
	public static String getBasePath(Context cont) {
		String filePath = "";
		String uri = "";
		uri = "file://" + File.separator + "data" + File.separator + "data" + File.separator
				+ cont.getPackageName() + File.separator + "reader-core" + File.separator
				+"current.xml";
		filePath = uri;
		return filePath;
	}

	/**
	 * The file UrlManager writes each download to, as a plain filesystem path.
	 */
	public static String getCurrentXMLFilePath(Context cont) {
		String filePath = "";
		String uri = "";
		uri = File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "current.xml";
		filePath = uri;
		return filePath;
	}
}
