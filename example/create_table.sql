-- Creates the example table OLH.EVENTS of table_metadata.xml in the stand-in database.
-- The stand-in has no TIMESTAMP WITH LOCAL TIME ZONE: it keeps such values as instants in a
-- TIMESTAMP WITH TIME ZONE column. It has no partitions either.
CREATE SCHEMA IF NOT EXISTS OLH;
DROP TABLE IF EXISTS OLH.EVENTS;
CREATE TABLE OLH.EVENTS (
  EV_TS    TIMESTAMP(6),
  EV_TSTZ  TIMESTAMP(3) WITH TIME ZONE,
  EV_TSLTZ TIMESTAMP(9) WITH TIME ZONE,
  NOTES    CLOB
);
