-- terms.sql: TermsDB (com.melromex.equitrace.repro.terms.TermsDB), copied from the assets on first
-- use. TermsDB's migrateDBschema() only reads user_version.
--
-- doUpdate() writes with "insert or replace", so (screen, key, farm) is a unique key.
CREATE TABLE terms (
    screen       text not null,
    key          text not null,
    term         text,
    abbreviation text,
    farm         text,
    updatedTS    integer default 0,
    synced       integer default 0
);
CREATE UNIQUE INDEX terms_screen_key_farm ON terms (screen, key, farm);

-- Default terms shared by every farm (farm NULL). TermsDB only changes terms whose key is already
-- loaded (updateTerm/updateAbbreviation skip unknown keys, also for terms from the server), and the
-- Edit Terms screen lists only loaded terms, so the defaults have to come with the file.
-- These rows are not invented vocabulary: each is a (screen, key) pair the code itself asks for
-- with getTerm/getTermWithKeyDefault (TERM_SCREEN constants resolved per class), plus the
-- screen-title rows (key = screen) and 'Corpus Hemorrhagicum'/'CH' that TermsDB.checkForNewTerms()
-- writes. The term is the key itself and the abbreviation is left empty, which is exactly what the
-- app shows when a term is missing; farms edit them from there.
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Repro U/S', 'Repro U/S', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Anovulatory', 'Anovulatory', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Bifurcation', 'Bifurcation', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Body', 'Body', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Cervix', 'Cervix', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Corpus Hemorrhagicum', 'Corpus Hemorrhagicum', 'CH', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Corpus Luteum', 'Corpus Luteum', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Firm', 'Firm', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Hemorrhagic', 'Hemorrhagic', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Horn', 'Horn', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Hyperechoic', 'Hyperechoic', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Hypoechoic', 'Hypoechoic', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Moderate', 'Moderate', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Multiple Follicles', 'Multiple Follicles', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Multiple Small Follicles', 'Multiple Small Follicles', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'No Activity', 'No Activity', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Old Corpus Luteum', 'Old Corpus Luteum', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Ovulation', 'Ovulation', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Painful', 'Painful', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Possible', 'Possible', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Regressing', 'Regressing', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Soft', 'Soft', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Tender', 'Tender', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Repro U/S', 'Very Soft', 'Very Soft', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Diagnostics', 'Diagnostics', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Biochemistry', 'Biochemistry', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'CEM Swab', 'CEM Swab', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Cervical Swab', 'Cervical Swab', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Cytology', 'Cytology', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'EIA Blood', 'EIA Blood', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'EVA Blood', 'EVA Blood', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Endometrial Swab', 'Endometrial Swab', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Hematology', 'Hematology', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Progesterone Assay', 'Progesterone Assay', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Serum Amyloid A', 'Serum Amyloid A', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Diagnostics', 'Uterine Biopsy', 'Uterine Biopsy', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Caslicks', 'Caslicks', 'Caslicks', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Caslicks', 'Glued', 'Glued', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Caslicks', 'Staples', 'Staples', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Caslicks', 'Sutured', 'Sutured', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Pregnancy', 'Pregnancy', 'Pregnancy', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Pregnancy', '?Heartbeat', '?Heartbeat', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Pregnancy', 'Heartbeat', 'Heartbeat', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Pregnancy', 'No Heartbeat', 'No Heartbeat', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Pregnancy', 'Small', 'Small', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Heart Beat Scan', 'Heart Beat Scan', 'Heart Beat Scan', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Heart Beat Scan', 'Heart Beat Detected', 'Heart Beat Detected', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Heart Beat Scan', 'No Heart Beat Detected', 'No Heart Beat Detected', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Tease', 'Tease', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Out of Heat', 'Out of Heat', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Quieter, Less Ear Pinning', 'Quieter, Less Ear Pinning', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Urinating after a short time', 'Urinating after a short time', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Urinating immediately', 'Urinating immediately', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Tease', 'Winking', 'Winking', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Semen Quality', 'Semen Quality', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Chilled', 'Chilled', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Fresh', 'Fresh', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Frozen', 'Frozen', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Left Horn', 'Left Horn', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Right Horn', 'Right Horn', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Semen Quality', 'Uterine Body', 'Uterine Body', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Embryo Flush', 'Embryo Flush', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Blastocyst', 'Blastocyst', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Corpus Hemorrhagicum', 'Corpus Hemorrhagicum', 'CH', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Early Blastocyst', 'Early Blastocyst', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Embryo Recovered', 'Embryo Recovered', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Fluid Cultured', 'Fluid Cultured', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Morula', 'Morula', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Embryo Flush', 'Unfertilised Ova Recovered', 'Unfertilised Ova Recovered', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Mare for Transfer', 'Mare for Transfer', 'Mare for Transfer', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Mare for Transfer', 'Embryo Transfer', 'Embryo Transfer', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Mare for Transfer', 'ICSI', 'ICSI', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Abortion', 'Abortion', 'Abortion', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Abortion', 'Not Submitted', 'Not Submitted', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Abortion', 'Submitted to Lab', 'Submitted to Lab', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'Physical Development', 'Physical Development', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'All the time', 'All the time', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'Good', 'Good', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'Morning Only', 'Morning Only', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'No', 'No', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'None', 'None', '', NULL, 0, 1);
INSERT INTO terms (screen, key, term, abbreviation, farm, updatedTS, synced) VALUES ('Physical Development', 'Some', 'Some', '', NULL, 0, 1);
