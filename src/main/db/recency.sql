-- recency.sql: RecencyDB (com.melromex.equitrace.recency.RecencyDB), copied from the assets on
-- first use. Holds only rows the app writes; no prebuilt rows. RecencyDB's migrateDBschema() does
-- nothing. Every read names its columns.
CREATE TABLE lastTouch (
    microchip text,
    farmcode  text,
    user      text,
    ts        integer,
    synced    integer default 0
);
