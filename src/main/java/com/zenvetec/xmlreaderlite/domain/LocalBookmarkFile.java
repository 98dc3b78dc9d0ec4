/*
 * Holds one saved XML document with its id, name, content and orden; the constructor sets all four
 * fields and only getters read them afterwards.
 */
package com.zenvetec.xmlreaderlite.domain;

/**
 * A row of the local_files table: a saved XML document.
 */
public class LocalBookmarkFile {

	private Integer id;
	private String name;
	private String content;
	private int orden;

	public LocalBookmarkFile(Integer id, String name, String content, int orden) {
		this.id = id;
		this.name = name;
		this.content = content;
		this.orden = orden;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public int getOrden() {
		return orden;
	}
}
