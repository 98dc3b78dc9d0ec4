package com.zenvetec.xmlreaderlite.core;

import android.content.Context;

import java.io.File;

public class PathManager {

	private Context cont;

	public PathManager(Context contx) {
		this.cont = contx;
	}

	/**
	 * Example: template_default.html in package p gives
	 * /data/data/p/reader-core/templates/template_default.html.
	 */
	public static String getPathForTemplateNamed(String templateName,
			Context cont) {
		return File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "templates"
				+ File.separator + templateName;
	}

	public static String getPathForStyleNamed(String styleName, Context cont) {
		return File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "themes" + File.separator
				+ styleName;
	}

	public static String getJqueryPath(Context cont) {
		return "jquery-2.0.0.min.js";
	}

	public static String getCorePath(Context cont) {
		return "xmlreader.js";
	}

	public static String getCurrentDownloadedUrlPath(Context cont) {
		return "current.xml";
	}
	
	public static String getBasePath(Context cont) {
		return "file://" + File.separator + "data" + File.separator + "data" + File.separator
				+ cont.getPackageName() + File.separator + "reader-core" + File.separator
				+"current.xml";
	}

	public static String getCurrentXMLFilePath(Context cont) {
		return File.separator + "data" + File.separator + "data"
				+ File.separator + cont.getPackageName() + File.separator
				+ "reader-core" + File.separator + "current.xml";
	}
}
