/*
 * Plain holder of the album fields read from FQL album rows.
 */
package com.cydenex.d33p.data;

import java.util.Date;

/**
 * A Facebook album as the album lists show it.
 */
public class Album {
	/** Facebook aid. */
	public String id;
	public String name;
	public Date modified;
	/** Number of photos. */
	public int size;
	/** pid of the cover photo. */
	public String coverPID;
}
