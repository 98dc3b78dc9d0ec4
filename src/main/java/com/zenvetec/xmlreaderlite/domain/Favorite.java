/*
 * Holds one saved web address with its id, name and orden; the constructor sets all four fields
 * and only getters follow, so an instance never changes once built.
 */
package com.zenvetec.xmlreaderlite.domain;

/**
 * A row of the bookmarks table: a saved web address.
 */
public class Favorite {

	private Integer id;
	private String name;
	private String address;
	private int orden;

	public Favorite(Integer id, String name, String address, int orden) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.orden = orden;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getOrden() {
		return orden;
	}
}
