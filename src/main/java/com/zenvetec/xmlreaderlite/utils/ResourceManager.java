package com.zenvetec.xmlreaderlite.utils;

import android.content.Context;
import android.net.Uri;

import com.zenvetec.xmlreaderlite.core.PathManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the reader-core folder that PathManager names: the page files and the current file.
 * Failures only print a trace, as in UrlManager.
 */
public class ResourceManager {

	private Context cont;

	public ResourceManager(Context contx) {
		this.cont = contx;
	}

	/**
	 * Copies the page files shipped in assets/reader-core (templates, themes and scripts) into the
	 * reader-core folder, creating it. The current file is not among them and is kept.
	 */
	public void installReaderCore() {
		try {
			copyAssets("reader-core", getCurrentXml().getParentFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the document another app hands over into the current file.
	 */
	public void copyExternalUriFileToCurrent(Uri uri) {
		try {
			copy(cont.getContentResolver().openInputStream(uri), getCurrentXml());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveXmlStringToCurrentXml(String xml) {
		try {
			copy(new ByteArrayInputStream(xml.getBytes("UTF-8")), getCurrentXml());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current file into the app's external files folder, which other apps can read, and
	 * returns the copy's path. The path is returned even when there is no current file yet.
	 */
	public String prepareCurrentXmlForShare() {
		File shared = new File(cont.getExternalFilesDir(null),
				PathManager.getCurrentDownloadedUrlPath(cont));
		try {
			copy(new FileInputStream(getCurrentXml()), shared);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return shared.getAbsolutePath();
	}

	private File getCurrentXml() {
		return new File(PathManager.getCurrentXMLFilePath(cont));
	}

	/**
	 * An asset path that lists no entries is a file; any other is a folder, copied entry by entry.
	 * An entry may name a file inside a subfolder, so each file's folder is created before it.
	 */
	private void copyAssets(String assetPath, File target) throws IOException {
		String[] names = cont.getAssets().list(assetPath);
		if (names.length == 0) {
			target.getParentFile().mkdirs();
			copy(cont.getAssets().open(assetPath), target);
		} else {
			for (String name : names) {
				copyAssets(assetPath + "/" + name, new File(target, name));
			}
		}
	}

	/**
	 * Copies in to target and closes in, also when target cannot be opened.
	 */
	private static void copy(InputStream in, File target) throws IOException {
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
