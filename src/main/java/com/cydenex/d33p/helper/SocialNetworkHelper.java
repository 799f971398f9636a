/*
 * Builds query strings for album lookups from page and album identifiers. PHOTO_ALBUM_QUERY is
 * concatenated once at class load, so later changes to PAGE_D33P_ALBUM_ID never reach it;
 * getQueryToAlbumId rebuilds its string on each call from the current PAGE_ID and ALBUM_NAME.
 */
package com.cydenex.d33p.helper;

public class SocialNetworkHelper {

	public static int SOCIAL_TYPE;
	public static final int FACEBOOK = 0;

	public static String PAGE_ID = "230658437009040";
	public static String ALBUM_NAME = "Featured Photos";
	public static String PAGE_D33P_ALBUM_ID = "257001167669475";
	
	private static String PHOTO_ALBUM_QUERY = "SELECT owner,cover_object_id,name,created,photo_count "
		+ "FROM album "
		+ "WHERE aid=\"" + PAGE_D33P_ALBUM_ID + "\"";
	
	
	public static String getQueryToFBAlbum () {
		
		return PHOTO_ALBUM_QUERY;
	}
	
	public static String getQueryToAlbumId () {
		
		String album_id = "SELECT aid,name,modified,cover_pid,photo_count FROM album "
				+ "WHERE owner=\"" + PAGE_ID + "\" "
				+ "AND name=\"" + ALBUM_NAME + "\"";
		
		return album_id;
	}
	
}
