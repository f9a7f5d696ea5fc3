-- Track schema (PostgreSQL) read and repaired by net.fennetro.util.DbDataFixer.
CREATE TABLE IF NOT EXISTS track (
    track_id   bigint PRIMARY KEY,
    trackName  text,
    creationts timestamp
);
CREATE TABLE IF NOT EXISTS location (
    location_id bigint PRIMARY KEY,
    track_id    bigint REFERENCES track (track_id),
    timestamp   timestamp
);
CREATE TABLE IF NOT EXISTS locationProperty (
    locationProperty_id  bigint PRIMARY KEY,
    location_location_id bigint REFERENCES location (location_id)
);
