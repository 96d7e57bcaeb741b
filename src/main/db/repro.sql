-- repro.sql: ReproDB (com.melromex.equitrace.repro.db.ReproDB), copied from the assets on first
-- use. Holds only rows the app writes; no prebuilt rows.
--
-- mareData is at the latest layout (maxfollicle, foalCount, embryoTransferTS and
-- breedingFoalString included) with user_version 1, so migrateDBschema() has nothing to do. It
-- would add those four itself on a version 0 file, but only once per ReproDB instance:
-- clearAndAddNewDatabase() copies this file again without clearing the migrated flag, so a copy
-- without them would break every later insert until the app restarts.
-- Reads select MareData.standardFields() / StallionContact.standardFields() by name and the
-- inserts name their columns, so the order does not matter; it follows standardFields() anyway.
-- No primary key on mareData.microchip: the code decides insert-or-update itself (mareDataSet)
-- and updates by microchip alone.
CREATE TABLE mareData (
    microchip         text,
    farm              text,
    checkTS           integer default 0,
    checkedTS         integer default 0,
    covered           integer default 0,
    coverDueTS        integer default 0,
    coverTS           integer default 0,
    coverTimeLabel    integer default 0,
    coverHour         integer default 0,
    scannedInFoal     integer default 0,
    stitched          integer default 0,
    fetalSexing       integer default 0,
    maiden            integer default 0,
    lastFoaledTS      integer default 0,
    prevFoals         integer default 0,
    stallion          text,
    coverType         integer default 0,
    ovulatedTS        integer default 0,
    teaseDueTS        integer default 0,
    teaseTimeLabel    integer default 0,
    teaseHour         integer default 0,
    flushDueTS        integer default 0,
    flushTimeLabel    integer default 0,
    flushHour         integer default 0,
    transferDueTS     integer default 0,
    transferTimeLabel integer default 0,
    transferHour      integer default 0,
    oocyteDueTS       integer default 0,
    oocyteTimeLabel   integer default 0,
    oocyteHour        integer default 0,
    pregnant          integer default 0,
    aborted           integer default 0,
    updated           integer default 0,
    synced            integer default 0,
    cysts             text,
    photos            text,
    stallion2         text,
    embryoData        text,
    lastCheck         text,
    inHeat            integer default 0,
    -- added by migration version 1
    maxfollicle        text,
    foalCount          integer default 0,
    embryoTransferTS   integer default 0,
    breedingFoalString text
);

-- Stallion contacts (StallionBookingFragment); matched by name.
CREATE TABLE stallions (
    name            text,
    microchip       text,
    contactName     text,
    contactMobile   text,
    contactEmail    text,
    preferredMethod integer default 0,
    updated         integer default 0,
    synced          integer default 0,
    farm            text
);
PRAGMA user_version = 1;
