/*
 * Plain data holder for one photo, with public fields that the screens fill from Facebook rows,
 * device files and the local photo table.
 */
package com.cydenex.d33p.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One photo, from Facebook or from the device, as the screens and the photo table know it. It is
 * Serializable so that it can travel in Intent extras.
 */
public class Photo implements Serializable {

	/**
	 * Fixed, so a serialized Photo reads back as the same class version.
	 */
	private static final long serialVersionUID = 1L;

	/** Facebook pid. */
	public String id;
	/** Facebook uid of the owner. */
	public String owner;
	public String src;
	public String srcBig;
	/** The local copy of the photo. */
	public String filename;
	/** The side-by-side .jps made from the photo. */
	public String filenameBeautified;
	/**
	 * The framed variant of the beautified file.
	 */
	public String filenameBeautifiedWithFrame;
	public Date timestamp;
	public Date create_time;
	public String ownerName;
	public String ownerFirstName;
	public String ownerLastName;
	/** _id of the photo's row in the local photo table. */
	public long dbID;
	public String albumname;
	/** Facebook object id. */
	public String photoId;
	public String caption;
}
