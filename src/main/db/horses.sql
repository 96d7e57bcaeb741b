-- horses.sql: HorseDB (com.melromex.equitrace.HorseDB), copied from the assets on first use.
-- Holds only rows the app writes (sync or local edits); no prebuilt rows.
--
-- The table is at the latest layout HorseDB.migrateDBschema() knows (version 4), and user_version
-- says so, so the migration steps are skipped. HorseDB runs its migration only from
-- initializeForFarm/setDemoDB/syncHorses/createOwnerDemoHorse, while getHorse/getHorseByName read
-- farm, microchip2, ... directly, so the columns must be there before any migration has run.
-- Every read names its columns, so the column order here does not matter.
CREATE TABLE horses (
    microchip    text,
    name         text,
    sire         text,
    dam          text,
    breed        text,
    sex          text,
    year         integer,
    colour       text,
    offsite      integer default 0,
    syncTS       integer default 0,
    synced       integer default 0,
    -- version 1
    farm         text,
    microchip2   text,
    microchip3   text,
    brand        text,
    month        integer default -1,
    day          integer default -1,
    -- version 3
    hisaId       text,
    clinic       text,
    reportToHISA integer default 0,
    -- version 4
    divisionId   integer not null default 0
);
PRAGMA user_version = 4;
