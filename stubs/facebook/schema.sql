-- STAND-IN data: the tables of the Facebook account that stubs/com/facebook/android serves.
-- Column names are those of the FQL tables the app queries; me() is the uid in account.
CREATE TABLE account (uid TEXT);
CREATE TABLE session (token TEXT PRIMARY KEY, uid TEXT);
CREATE TABLE user (uid TEXT PRIMARY KEY, name TEXT, first_name TEXT, last_name TEXT, pic_square TEXT);
CREATE TABLE friend (uid1 TEXT, uid2 TEXT);
CREATE TABLE album (aid TEXT PRIMARY KEY, object_id TEXT, owner TEXT, name TEXT, created INTEGER,
    modified INTEGER, cover_pid TEXT, photo_count INTEGER);
CREATE TABLE photo (pid TEXT PRIMARY KEY, object_id TEXT, aid TEXT, album_object_id TEXT, owner TEXT,
    src TEXT, src_big TEXT, caption TEXT, created INTEGER, modified INTEGER);
CREATE TABLE stream (post_id TEXT PRIMARY KEY, source_id TEXT, actor_id TEXT, filter_key TEXT,
    message TEXT, attachment TEXT, created_time INTEGER);
