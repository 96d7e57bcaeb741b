-- scans.sql: ScanDB (com.melromex.equitrace.ScanDB), copied from the assets on first use.
-- Holds only rows the app writes; no prebuilt rows.
--
-- This is the version 0 layout. ScanDB.open() runs migrateDBschema() before every query, and from
-- user_version 0 it adds scans.temperature (v1) and scans.scannedMicrochip (v2) and creates the
-- temperatures table (v3) itself, so none of those are created here.
-- Every read names its columns, so the column order does not matter.
CREATE TABLE scans (
    id          integer default 0,
    microchip   text,
    scanTS      integer,
    longitude   real,
    latitude    real,
    user        text,
    synced      integer default 0,
    stateChange integer default 0
);
PRAGMA user_version = 0;
