package com.facebook.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Facebook server behind the SDK. The account (users, friends, albums, photos,
 * wall posts, sessions) lives in the SQLite database that the system property
 * Facebook.ACCOUNT_DB_PROPERTY names; stubs/facebook holds its schema and a sample account.
 * FQL runs on that database as SQL, me() being the signed-in user; pictures that are posted are
 * stored in the folder "uploads" beside it and their sources are file: URLs.
 */
class AccountServer {

	private static final String INVALID_TOKEN_FQL = "{\"error_code\":190,\"error_msg\":\"Invalid OAuth access token.\"}";
	private static final String INVALID_TOKEN_GRAPH = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";
	private static final String UNSUPPORTED = "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request.\"}}";

	private static SQLiteDatabase sDb;
	private static String sPath;

	/** The configured account's database, or null when none is configured. */
	private static SQLiteDatabase db() {
		String path = System.getProperty(Facebook.ACCOUNT_DB_PROPERTY);
		if (path == null || !new File(path).exists()) {
			return null;
		}
		if (!path.equals(sPath)) {
			if (sDb != null) {
				sDb.close();
			}
			sDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			sPath = path;
		}
		return sDb;
	}

	private static SQLiteDatabase open() throws IOException {
		SQLiteDatabase db = db();
		if (db == null) {
			throw new IOException("no Facebook account is configured");
		}
		return db;
	}

	private static String first(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** A new session for the account's own user; null with no account. */
	static synchronized String signIn() {
		SQLiteDatabase db = db();
		String uid = db == null ? null : first(db, "SELECT uid FROM account");
		if (uid == null) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put("token", token);
		values.put("uid", uid);
		db.insert("session", null, values);
		return token;
	}

	static synchronized void signOut(String token) {
		SQLiteDatabase db = db();
		if (db != null && token != null) {
			db.delete("session", "token = ?", new String[] { token });
		}
	}

	private static String userOf(SQLiteDatabase db, String token) {
		return token == null ? null : first(db, "SELECT uid FROM session WHERE token = ?", token);
	}

	/** Rows as JSON objects keyed by column name; NULLs are left out, JSON text comes back as JSON. */
	private static JSONArray rows(Cursor c) throws JSONException {
		JSONArray rows = new JSONArray();
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					String name = c.getColumnName(i);
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(name, c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(name, c.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						String text = c.getString(i);
						row.put(name, text.startsWith("{") ? new JSONObject(text)
								: text.startsWith("[") ? new JSONArray(text) : text);
						break;
					}
				}
				rows.put(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	static synchronized String fql(String token, String query) throws IOException {
		SQLiteDatabase db = open();
		String uid = userOf(db, token);
		if (uid == null) {
			return INVALID_TOKEN_FQL;
		}
		try {
			// me() becomes the quoted uid by plain text replacement, and the rest runs on SQLite
			// as written, so only queries that are valid SQL on this schema answer. Facebook
			// parses FQL itself and limits it to its own tables and functions.
			return rows(db.rawQuery(query.replace("me()", "'" + uid + "'"), null)).toString();
		} catch (SQLException e) {
			return "{\"error_code\":601,\"error_msg\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static synchronized String graph(String token, String path, Bundle params, String method) throws IOException {
		SQLiteDatabase db = open();
		String uid = userOf(db, token);
		if (uid == null) {
			return INVALID_TOKEN_GRAPH;
		}
		path = path.startsWith("/") ? path.substring(1) : path;
		try {
			// A GET only looks up one user or album by its id. Paths such as me or me/albums find
			// no row and give false, whereas Facebook's Graph API resolves me to the signed-in
			// user.
			if ("GET".equals(method)) {
				return object(db, path);
			} else if ("POST".equals(method) && path.equals("me/albums")) {
				return createAlbum(db, uid, params.getString("name"));
			} else if ("POST".equals(method) && path.endsWith("/photos")) {
				return postPhoto(db, uid, path.substring(0, path.length() - "/photos".length()),
						params.getString("message"), params.getByteArray("picture"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return UNSUPPORTED;
	}

	/** The user, else the album, with that id; the text false when there is none. */
	private static String object(SQLiteDatabase db, String id) throws JSONException {
		JSONArray found = rows(db.rawQuery("SELECT uid AS id, name, first_name, last_name FROM user WHERE uid = ?",
				new String[] { id }));
		if (found.length() == 0) {
			found = rows(db.rawQuery("SELECT object_id AS id, name, owner, photo_count AS count FROM album "
					+ "WHERE object_id = ?", new String[] { id }));
		}
		return found.length() == 0 ? "false" : found.getJSONObject(0).toString();
	}

	private static String nextId(SQLiteDatabase db) {
		String max = first(db, "SELECT MAX(CAST(object_id AS INTEGER)) FROM "
				+ "(SELECT object_id FROM album UNION ALL SELECT object_id FROM photo)");
		return String.valueOf((max == null ? 0 : Long.parseLong(max)) + 1);
	}

	private static String createAlbum(SQLiteDatabase db, String uid, String name) throws JSONException {
		String objectId = nextId(db);
		long now = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("aid", uid + "_" + objectId);
		values.put("object_id", objectId);
		values.put("owner", uid);
		values.put("name", name);
		values.put("created", now);
		values.put("modified", now);
		values.put("photo_count", 0);
		db.insert("album", null, values);
		return new JSONObject().put("id", objectId).toString();
	}

	private static String postPhoto(SQLiteDatabase db, String uid, String albumId, String message, byte[] picture)
			throws IOException, JSONException {
		String aid = first(db, "SELECT aid FROM album WHERE object_id = ? AND owner = ?", albumId, uid);
		if (aid == null || picture == null) {
			return UNSUPPORTED;
		}
		String objectId = nextId(db);
		File file = new File(new File(sPath).getParentFile(), "uploads/" + objectId + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		String pid = uid + "_" + objectId;
		long now = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("pid", pid);
		values.put("object_id", objectId);
		values.put("aid", aid);
		values.put("album_object_id", albumId);
		values.put("owner", uid);
		// src and src_big name the same written file, whereas Facebook gives different sizes of
		// the picture.
		values.put("src", file.toURI().toString());
		values.put("src_big", file.toURI().toString());
		values.put("caption", message);
		values.put("created", now);
		values.put("modified", now);
		db.insert("photo", null, values);
		db.execSQL("UPDATE album SET photo_count = photo_count + 1, modified = ?, cover_pid = COALESCE(cover_pid, ?) "
				+ "WHERE aid = ?", new Object[] { now, pid, aid });
		return new JSONObject().put("id", objectId).toString();
	}
}
