-- Data set of the stand-in transit API server (stubs/server): the server builds the timetable
-- database from it. A new timestamp below publishes a new version of the database.
-- timestamp: 1765929600
CREATE TABLE gtfs_stops (stop_id INTEGER PRIMARY KEY, stop_name TEXT, stop_lat REAL, stop_lon REAL, stop_desc TEXT, trips_aggregated TEXT);
CREATE TABLE tags_to_stops (tag_id TEXT, stop_id INTEGER);
CREATE TABLE gtfs_routes (route_id TEXT PRIMARY KEY, route_short_name TEXT, short_name_sortable TEXT, route_type INTEGER);
CREATE TABLE gtfs_trips (trip_id INTEGER PRIMARY KEY, route_id TEXT, service_id TEXT, trip_long_name TEXT, trip_headsign TEXT, direction_id INTEGER, direction_code TEXT, primary_trip INTEGER, route_type INTEGER);
CREATE TABLE gtfs_stop_times (trip_id INTEGER, stop_id INTEGER, stop_sequence INTEGER, arrival_time TEXT, departure_time TEXT);
CREATE TABLE gtfs_calendar (service_id TEXT, start_date TEXT, end_date TEXT, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER, sunday INTEGER);
CREATE TABLE gtfs_calendar_dates (service_id TEXT, date TEXT, exception_type INTEGER);
CREATE TABLE service_alerts (stop_id INTEGER, message TEXT);

INSERT INTO gtfs_stops (stop_id, stop_name, stop_lat, stop_lon, stop_desc) VALUES
 (101, 'Balti jaam', 59.4400, 24.7370, 'Tallinn'),
 (102, 'Ülemiste', 59.4220, 24.7990, 'Tallinn'),
 (103, 'Kitseküla', 59.4250, 24.7300, 'Tallinn'),
 (104, 'Tartu', 58.3730, 26.7100, 'Tartu'),
 (105, 'Tapa', 59.2600, 25.9580, 'Lääne-Viru'),
 (106, 'Keila', 59.3050, 24.4200, 'Harju');
INSERT INTO tags_to_stops VALUES ('T101', 101), ('T104', 104);
INSERT INTO gtfs_routes VALUES ('R10', '10', '010', 2), ('R20', '20', '020', 2), ('B5', '5', '005', 3);
INSERT INTO gtfs_calendar VALUES
 ('DAILY', '20250101', '20351231', 1, 1, 1, 1, 1, 1, 1),
 ('WORKDAY', '20250101', '20351231', 1, 1, 1, 1, 1, 0, 0);
INSERT INTO gtfs_calendar_dates VALUES ('WORKDAY', '20261224', 2), ('WORKDAY', '20261227', 1);
INSERT INTO service_alerts VALUES (101, 'Track works: trains to Keila leave from platform 3.');

-- route patterns: stops in travel order with minutes from the first stop, and the minute past
-- the hour at which each direction leaves
CREATE TEMP TABLE pattern (route_id TEXT, direction_id INTEGER, seq INTEGER, stop_id INTEGER, minutes INTEGER);
INSERT INTO pattern VALUES
 ('R10', 0, 1, 101, 0), ('R10', 0, 2, 102, 8), ('R10', 0, 3, 105, 55), ('R10', 0, 4, 104, 130),
 ('R10', 1, 1, 104, 0), ('R10', 1, 2, 105, 75), ('R10', 1, 3, 102, 122), ('R10', 1, 4, 101, 130),
 ('R20', 0, 1, 101, 0), ('R20', 0, 2, 103, 6), ('R20', 0, 3, 106, 30),
 ('R20', 1, 1, 106, 0), ('R20', 1, 2, 103, 24), ('R20', 1, 3, 101, 30),
 ('B5', 0, 1, 101, 0), ('B5', 0, 2, 102, 12),
 ('B5', 1, 1, 102, 0), ('B5', 1, 2, 101, 12);
CREATE TEMP TABLE direction (route_id TEXT, direction_id INTEGER, code TEXT, start_minute INTEGER, route_index INTEGER);
INSERT INTO direction VALUES
 ('R10', 0, 'A', 5, 1), ('R10', 1, 'B', 20, 1), ('R20', 0, 'A', 15, 2), ('R20', 1, 'B', 40, 2),
 ('B5', 0, 'A', 0, 3), ('B5', 1, 'B', 30, 3);
-- one trip an hour from 05 to 21 in each direction: odd hours daily, even hours on workdays;
-- the 07 trip is the direction's primary trip
WITH RECURSIVE hours(h) AS (SELECT 5 UNION ALL SELECT h + 1 FROM hours WHERE h < 21)
INSERT INTO gtfs_trips
 SELECT d.route_index * 1000 + d.direction_id * 100 + h.h, d.route_id,
  CASE WHEN h.h % 2 = 1 THEN 'DAILY' ELSE 'WORKDAY' END,
  (SELECT s.stop_name FROM pattern p JOIN gtfs_stops s ON s.stop_id = p.stop_id WHERE p.route_id = d.route_id AND p.direction_id = d.direction_id AND p.seq = 1)
   || ' - ' || (SELECT s.stop_name FROM pattern p JOIN gtfs_stops s ON s.stop_id = p.stop_id WHERE p.route_id = d.route_id AND p.direction_id = d.direction_id ORDER BY p.seq DESC LIMIT 1),
  (SELECT s.stop_name FROM pattern p JOIN gtfs_stops s ON s.stop_id = p.stop_id WHERE p.route_id = d.route_id AND p.direction_id = d.direction_id ORDER BY p.seq DESC LIMIT 1),
  d.direction_id, d.code, CASE WHEN h.h = 7 THEN 1 ELSE 0 END, r.route_type
 FROM direction d, hours h, gtfs_routes r WHERE r.route_id = d.route_id;
INSERT INTO gtfs_stop_times
 SELECT t.trip_id, p.stop_id, p.seq,
  printf('%02d:%02d:00', ((t.trip_id % 100) * 60 + d.start_minute + p.minutes) / 60, ((t.trip_id % 100) * 60 + d.start_minute + p.minutes) % 60),
  printf('%02d:%02d:00', ((t.trip_id % 100) * 60 + d.start_minute + p.minutes) / 60, ((t.trip_id % 100) * 60 + d.start_minute + p.minutes) % 60)
 FROM gtfs_trips t JOIN direction d ON d.route_id = t.route_id AND d.direction_id = t.direction_id
 JOIN pattern p ON p.route_id = t.route_id AND p.direction_id = t.direction_id;
UPDATE gtfs_stops SET trips_aggregated = (SELECT json_group_array(json_object('tripId', t.trip_id, 'routeId', t.route_id,
  'routeShortName', r.route_short_name, 'tripLongName', t.trip_long_name, 'routeType', r.route_type, 'headsign', t.trip_headsign))
 FROM gtfs_trips t JOIN gtfs_routes r ON r.route_id = t.route_id JOIN gtfs_stop_times st ON st.trip_id = t.trip_id
 WHERE t.primary_trip = 1 AND st.stop_id = gtfs_stops.stop_id);
