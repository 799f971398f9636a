/*
 * Plain holder of the user fields the friend list shows.
 */
package com.cydenex.d33p.data;

/**
 * A Facebook user as the friend list shows it.
 */
public class UserInfo {
	public String facebookID;
	public String firstName;
	public String lastName;
	public String avatarURL;
}
