package com.belrelia.updater.oracle.beans;

/**
 * Objeto de banco de dados Oracle (dono, nome e tipo), como listado em USER_OBJECTS.
 */
public class DbMetaBean {

	private String owner;

	private String name;

	private String objType;

	public DbMetaBean(String owner, String name, String objType) {
		this.owner = owner;
		this.name = name;
		this.objType = objType;
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public String getObjType() {
		return objType;
	}

	@Override
	public String toString() {
		return objType + " " + owner + "." + name;
	}
}
