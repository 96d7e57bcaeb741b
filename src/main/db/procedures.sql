-- procedures.sql: ProcedureDB (com.melromex.equitrace.hisa.procedures.db.ProcedureDB), copied from
-- the assets on first use. Holds only rows the app writes; no prebuilt rows. ProcedureDB's
-- migrateDBschema() only reads user_version.
--
-- Both inserts name their columns (farm and repeat are listed twice; SQLite keeps the first
-- occurrence), every select names its columns, and rowid is used as the scheduled key, so these
-- are ordinary rowid tables. getRecordsToSync() selects the same column list (vetList..staffList,
-- horseHisaId, vetHisaId, result, ...) from either table, so both tables carry all of them.
-- pending rows are listed with "stoppedTS=0", hence its default.
CREATE TABLE pending (
    microchip      text,
    frequency      text,
    repeat         integer default 0,
    startTS        integer,
    duration       integer default 0,
    ts             integer,
    treatmentTimes text,
    user           text,
    name           text,
    lastGiven      integer default 0,
    synced         integer default 0,
    updated        integer default 0,
    farm           text,
    stoppedTS      integer default 0,
    timezone       text,
    timezoneS      integer default 0,
    notes          text,
    vet            text,
    latitude       real default 0,
    longitude      real default 0,
    horseHisaId    text default '',
    vetHisaId      text default '',
    result         text default '',
    condition      text default '',
    structure      text default '',
    vetList        integer default 0,
    farrierList    integer default 0,
    dentistList    integer default 0,
    staffList      integer default 0
);

CREATE TABLE administered (
    microchip      text,
    frequency      text,
    repeat         integer default 0,
    startTS        integer,
    duration       integer default 0,
    ts             integer,
    treatmentTimes text,
    user           text,
    name           text,
    lastGiven      integer default 0,
    synced         integer default 0,
    updated        integer default 0,
    farm           text,
    stoppedTS      integer default 0,
    timezone       text,
    timezoneS      integer default 0,
    notes          text,
    vet            text,
    latitude       real default 0,
    longitude      real default 0,
    administeredTS integer default 0,
    horseHisaId    text default '',
    vetHisaId      text default '',
    result         text default '',
    condition      text default '',
    structure      text default '',
    hisaSentTS     integer default 0,
    vetList        integer default 0,
    farrierList    integer default 0,
    dentistList    integer default 0,
    staffList      integer default 0
);
