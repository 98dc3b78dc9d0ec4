/*
 * Builds a complete HTML page for the downloaded XML. It picks a template file and a CSS theme
 * from the two enums and reads both from the reader-core directory. It then fills the template's
 * placeholders with the script names, the XML file name and the inline stylesheet. The caller gets
 * null if the template can't be read, and the unfilled template if only the theme can't be read.
 */
package com.zenvetec.xmlreaderlite.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReaderCore {

	private Context cont;

	public enum TEMPLATE {
		DEFAULT, TEXT_ONLY
	}

	public enum SCHEMA {
		BLACK_AND_WHITE, CLASSIC, DEFAULT, GRAY_SCALE, MATRIX, MODERN_INVERSE
	}

	public ReaderCore(Context contx) {
		this.cont = contx;
	}

	public String loadCurrentUrlToTemplate(TEMPLATE choosenTemplate,
			SCHEMA choosenSchema) {
		String template = null;
		String stylesheet = null;
		String superFullTemplate = null;
		String templateURL = null;
		String styleURL = null;

		// Each enum value maps to one file name; a null enum throws NullPointerException at the
		// switch.
		switch (choosenTemplate) {
			case DEFAULT:
				templateURL = "template_default.html";
				break;

			case TEXT_ONLY:
				templateURL = "template_textonly.html";
				break;

			default:
				break;
		}

		switch (choosenSchema) {
			case BLACK_AND_WHITE:
				styleURL = "theme_black&white.css";
				break;

			case CLASSIC:
				styleURL = "theme_classic.css";
				break;

			case DEFAULT:
				styleURL = "theme_default.css";
				break;

			case GRAY_SCALE:
				styleURL = "theme_grayscale.css";
				break;

			case MATRIX:
				styleURL = "theme_matrix.css";
				break;

			case MODERN_INVERSE:
				styleURL = "theme_modern_inverse.css";
				break;

			default:
				break;
		}

		// Turns bare names into absolute paths, e.g. theme_classic.css becomes
		// /data/data/<package>/reader-core/themes/theme_classic.css.
		templateURL = PathManager.getPathForTemplateNamed(templateURL, cont);
		styleURL = PathManager.getPathForStyleNamed(styleURL, cont);

		// load template HTML from file
		InputStream stream = null;
		try {
			File base = new File(templateURL);
			stream = new FileInputStream(base);
			// The buffer is sized from available() and filled by a single read; the bytes are
			// decoded with the platform default charset.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			template = new String(buffer);
			// If the theme read below fails, this unfilled copy is what gets returned.
			superFullTemplate = template;

			// read theme CSS from file
			base = new File(styleURL);
			stream = new FileInputStream(base);
			int length = stream.available();
			buffer = new byte[length];
			stream.read(buffer);
			stream.close();
			stylesheet = new String(buffer);

			// replace "<<...>>" placeholders with script paths and style content
			String jquery = PathManager.getJqueryPath(cont);
			String xmlreaderCore = PathManager.getCorePath(cont);
			String filePath = PathManager.getCurrentDownloadedUrlPath(cont);
			// Each replace swaps every occurrence of its placeholder. Absent placeholders are left
			// alone. STYLE_CONTENT goes last, so placeholder-like text inside the CSS is never
			// substituted.
			superFullTemplate = template.replace("<<JQUERY_PATH>>", jquery);
			superFullTemplate = superFullTemplate.replace("<<XMLREADER_CORE>>",
					xmlreaderCore);
			superFullTemplate = superFullTemplate.replace("<<FILE_PATH>>",
					filePath);
			superFullTemplate = superFullTemplate.replace("<<STYLE_CONTENT>>",
					stylesheet);
		} catch (IOException e) {
			// Errors are only logged; the caller sees them only as a null or unfilled result.
			e.printStackTrace();
		}
		return superFullTemplate;
	}
}
