-- Geocoding schema (PostgreSQL with PostGIS and hstore): the objects of all geocoding layers, read
-- by net.fennetro.gisserver.ReverseGeocoding and Geocoding.
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE EXTENSION IF NOT EXISTS hstore;

CREATE TABLE IF NOT EXISTS geo_objects (
    guid       text PRIMARY KEY,
    geom       geometry(Geometry, 4326) NOT NULL,
    geom_group text,
    layerkey   text NOT NULL,
    tags       hstore,
    source     text
);
CREATE INDEX IF NOT EXISTS geo_objects_geom ON geo_objects USING gist (geom);
CREATE INDEX IF NOT EXISTS geo_objects_layerkey ON geo_objects (layerkey);

-- The geometry in the UTM zone (WGS 84) of its centroid, for lengths in metres.
CREATE OR REPLACE FUNCTION toutm(g geometry) RETURNS geometry AS $$
    SELECT ST_Transform(g, CASE WHEN ST_Y(ST_Centroid(g)) >= 0 THEN 32600 ELSE 32700 END
        + LEAST(60, floor((ST_X(ST_Centroid(g)) + 180) / 6)::int + 1))
$$ LANGUAGE sql IMMUTABLE STRICT;

-- The text a forward geocoding search term is looked up in: all tag values.
CREATE OR REPLACE FUNCTION searchkeys(tags hstore) RETURNS text AS $$
    SELECT array_to_string(avals(tags), ' ')
$$ LANGUAGE sql IMMUTABLE STRICT;

-- A search term as it is looked up in searchkeys.
CREATE OR REPLACE FUNCTION searchterm(term text) RETURNS text AS $$
    SELECT trim(term)
$$ LANGUAGE sql IMMUTABLE STRICT;
