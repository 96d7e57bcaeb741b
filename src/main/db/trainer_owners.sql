-- trainer_owners.sql: TrainerOwnersDB (com.melromex.equitrace.trainer_owners.TrainerOwnersDB),
-- copied from the assets on first use. Holds only rows the app writes; no prebuilt rows, no
-- migration. Every read names its columns.
CREATE TABLE trainer_owners (
    id               integer default 0,
    farm_code        text,
    microchip        text,
    name             text,
    phone            text,
    address_line_1   text,
    address_line_2   text,
    percentage_owned real default 0,
    is_trainer       integer default 0,
    ts               integer
);
