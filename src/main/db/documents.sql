-- documents.sql: DocumentDB (com.melromex.equitrace.DocumentDB), copied from the assets on first
-- use. Holds only rows the app writes; no prebuilt rows. DocumentDB has no schema migration.
-- Reads name their columns (select microchip, farm, title, ... read with column++), so the order
-- does not matter; it follows the select list anyway.
CREATE TABLE documents (
    microchip   text,
    farm        text,
    title       text default '',
    filename    text,
    type        text,
    ts          integer,
    user        text,
    description text,
    syncTS      integer default 0,
    synced      integer default 0,
    localFile   text,
    deleted     integer default 0
);
