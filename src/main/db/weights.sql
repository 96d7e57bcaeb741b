-- weights.sql: WeightDB (com.melromex.equitrace.WeightDB), copied from the assets on first use.
-- Holds only rows the app writes; no prebuilt rows.
--
-- This is the version 0 layout: WeightDB.open() runs migrateDBschema(), which adds updatedTS,
-- deletedTS and noteTS (long not null default 0) and sets user_version to 1, so those three are
-- not created here. Every read names its columns.
CREATE TABLE weights (
    id        integer default 0,
    microchip text,
    weightTS  integer,
    user      text,
    weight    real,
    synced    integer default 0
);
PRAGMA user_version = 0;
