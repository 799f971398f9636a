/*
 * Holds one name string, set through setName, with no getter.
 */
package com.cydenex.d33p;

public class MyObject {

	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
