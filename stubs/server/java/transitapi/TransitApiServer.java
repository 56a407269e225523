package transitapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the transit API server, which cannot be had here: a small HTTP server on loopback.
 * It builds the timetable database (SQLite) from a text data set (data/transit-data.sql) and
 * answers from it:
 * <ul>
 * <li>GET /api/v1/elron/version: {"timestamp": the data set's timestamp, "sha1": of the file}</li>
 * <li>GET /api/v1/elron/dl/&lt;timestamp&gt;: the gzipped database, with Content-Length</li>
 * <li>GET /api/v1/elron/departures/&lt;stopId&gt;/24/&lt;count&gt;/&lt;offset&gt;/&lt;ts&gt;:
 * the stop's scheduled departures from ts (minus offset minutes) on, marked realtime</li>
 * <li>GET /api/v1/elron/stops/&lt;stopId&gt;/alerts: the stop's service alerts</li>
 * </ul>
 * Run: mvn -q test-compile exec:exec -Dexec.main=transitapi.TransitApiServer [-Dport=8080]
 */
public class TransitApiServer {
    public static final String PATH = "/api/v1/";
    private static final String DATA_SET = "/transit-data.sql";
    private static final ZoneId ZONE = ZoneId.of("Europe/Tallinn");
    private static final String[] WEEKDAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final Pattern TIMESTAMP = Pattern.compile("--\\s*timestamp:\\s*(\\d+)");
    private static final Pattern DEPARTURES = Pattern.compile("departures/(\\d+)/(\\d+)/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern ALERTS = Pattern.compile("stops/(\\d+)/alerts");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private volatile Path database;
    private volatile byte[] gzipped;
    private volatile String sha1;
    private volatile long timestamp;

    public TransitApiServer(int port) throws IOException {
        load(defaultDataSet());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "transit-api");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TransitApiServer server = new TransitApiServer(Integer.parseInt(System.getProperty("port", "8080")));
        System.out.println("Transit API stand-in at " + server.baseUrl());
    }

    public static String defaultDataSet() throws IOException {
        try (InputStream in = TransitApiServer.class.getResourceAsStream(DATA_SET)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The base URL the app takes as transit.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public HttpServer http() {
        return server;
    }

    public long timestamp() {
        return timestamp;
    }

    /** Builds the database from a data set; the data set's timestamp is its version. */
    public synchronized void load(String dataSet) throws IOException {
        Matcher matcher = TIMESTAMP.matcher(dataSet);
        if (!matcher.find()) {
            throw new IOException("data set has no '-- timestamp:' line");
        }
        Path file = Files.createTempFile("transit-api-", ".db");
        Files.delete(file);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement statement = connection.createStatement()) {
            for (String sql : dataSet.split(";\\s*\\n")) {
                if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
                    statement.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IOException("data set", e);
        }
        byte[] bytes = Files.readAllBytes(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            sha1 = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        gzipped = out.toByteArray();
        database = file;
        timestamp = Long.parseLong(matcher.group(1));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        try {
            if (!path.startsWith("elron/")) {
                send(exchange, 404, "text/plain", "unknown database".getBytes(StandardCharsets.UTF_8));
                return;
            }
            path = path.substring("elron/".length());
            Matcher departures = DEPARTURES.matcher(path);
            Matcher alerts = ALERTS.matcher(path);
            if (path.equals("version")) {
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("timestamp", timestamp);
                version.put("sha1", sha1);
                sendJson(exchange, version);
            } else if (path.equals("dl/" + timestamp)) {
                send(exchange, 200, "application/gzip", gzipped);
            } else if (departures.matches()) {
                sendJson(exchange, departures(departures.group(1), Integer.parseInt(departures.group(3)),
                        Integer.parseInt(departures.group(4)), Long.parseLong(departures.group(5))));
            } else if (alerts.matches()) {
                sendJson(exchange, alerts(alerts.group(1)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (SQLException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Departures at a stop for the 24 hours from ts minus offset minutes, in departure order: trips
     * whose service runs on that date (calendar, less removals, plus additions), without the
     * trip's last stop.
     */
    private List<Map<String, Object>> departures(String stopId, int count, int offsetMinutes, long ts) throws SQLException {
        ZonedDateTime from = Instant.ofEpochSecond(ts).atZone(ZONE).minusMinutes(offsetMinutes);
        String fromTime = from.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database)) {
            for (int day = 0; day < 2 && result.size() < count; day++) {
                ZonedDateTime date = from.plusDays(day);
                String ymd = date.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8);
                String weekday = WEEKDAYS[date.getDayOfWeek().getValue() - 1];
                String sql = "SELECT st.departure_time, t.trip_id, t.trip_headsign, t.route_id, r.route_short_name, "
                        + "t.trip_long_name, r.route_type, t.direction_id, t.service_id, s.stop_name, "
                        + "(SELECT MAX(arrival_time) FROM gtfs_stop_times WHERE trip_id = t.trip_id) end_time "
                        + "FROM gtfs_stop_times st JOIN gtfs_trips t ON t.trip_id = st.trip_id "
                        + "JOIN gtfs_routes r ON r.route_id = t.route_id JOIN gtfs_stops s ON s.stop_id = st.stop_id "
                        + "WHERE st.stop_id = ? AND st.departure_time " + (day == 0 ? ">=" : "<") + " ? "
                        + "AND EXISTS (SELECT 1 FROM gtfs_stop_times n WHERE n.trip_id = t.trip_id AND n.stop_sequence > st.stop_sequence) "
                        + "AND t.service_id IN (SELECT service_id FROM gtfs_calendar WHERE start_date <= ? AND end_date >= ? AND "
                        + weekday + " = 1 AND service_id NOT IN (SELECT service_id FROM gtfs_calendar_dates WHERE date = ? AND exception_type = 2) "
                        + "UNION SELECT service_id FROM gtfs_calendar_dates WHERE date = ? AND exception_type = 1) "
                        + "ORDER BY st.departure_time LIMIT ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    Object[] args = {stopId, fromTime, ymd, ymd, ymd, ymd, count - result.size()};
                    for (int i = 0; i < args.length; i++) {
                        statement.setObject(i + 1, args[i]);
                    }
                    ResultSet rows = statement.executeQuery();
                    while (rows.next()) {
                        Map<String, Object> departure = new LinkedHashMap<>();
                        departure.put("tripHeadsign", rows.getString("trip_headsign"));
                        departure.put("departureTime", ymd + " " + rows.getString("departure_time"));
                        departure.put("routeShortName", rows.getString("route_short_name"));
                        departure.put("tripLongName", rows.getString("trip_long_name"));
                        departure.put("routeId", rows.getString("route_id"));
                        departure.put("routeType", rows.getInt("route_type"));
                        departure.put("tripId", rows.getInt("trip_id"));
                        departure.put("realtime", true);
                        departure.put("directionId", rows.getInt("direction_id"));
                        departure.put("stopId", stopId);
                        departure.put("stopName", rows.getString("stop_name"));
                        departure.put("tripEndTime", ymd + " " + rows.getString("end_time"));
                        departure.put("serviceId", rows.getString("service_id"));
                        result.add(departure);
                    }
                }
            }
        }
        return result;
    }

    private List<Map<String, Object>> alerts(String stopId) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT stop_id, message FROM service_alerts WHERE stop_id = ?")) {
            statement.setString(1, stopId);
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                Map<String, Object> alert = new LinkedHashMap<>();
                alert.put("stopId", rows.getString("stop_id"));
                alert.put("message", rows.getString("message"));
                result.add(alert);
            }
        }
        return result;
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
