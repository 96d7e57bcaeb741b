-- hfm.sql: HfmDB (com.melromex.equitrace.HfmDB), copied from the assets on first use.
-- Holds only rows the app writes; no prebuilt rows.
--
-- This is the latest layout (performedBy included) with user_version 2, so migrateDBschema() has
-- nothing to do. It would add performedBy itself on a version 0 file, but only once per HfmDB
-- instance: clearAndAddNewDatabase() copies this file again without clearing the migrated flag, so
-- a copy without performedBy would break every later insert until the app restarts.
-- Reads name their columns (HfmEntry.standardFields(), read by index in HfmEntry(Cursor)); the
-- insert names its columns too. Column names lat, long and occurences are as the code spells them.
-- id is the server's id, written by setEntyAsSynced; deleted is not in the insert, hence default 0.
CREATE TABLE hfm (
    id                integer default 0,
    microchip         text,
    procedureName     text,
    overrideName      text,
    ts                integer,
    farm              text,
    barn              text,
    stall             text,
    field             text,
    pregExamStatus    text,
    pregExamSeason    text,
    teasingLeftOvary  text,
    teasingRightOvary text,
    teasingCervix     text,
    teasingOther      text,
    name              text,
    lat               integer,
    long              integer,
    comment           text,
    results           text,
    futureScheduling  integer default 0,
    synced            integer default 0,
    occurences        integer default 0,
    treatmentId       integer default 0,
    deleted           integer default 0,
    -- added by migration version 1
    performedBy       text default ''
);
PRAGMA user_version = 2;
