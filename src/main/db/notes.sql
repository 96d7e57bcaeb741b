-- notes.sql: NotesDB (com.melromex.equitrace.NotesDB), copied from the assets on first use.
--
-- Deliberately without tables: NotesDB.open() runs migrateDBschema(), which creates the notes
-- table and its index when user_version is 0 and then sets user_version to 1. The pragma below
-- only makes the file a real (non-empty) SQLite database with user_version 0.
PRAGMA user_version = 0;
