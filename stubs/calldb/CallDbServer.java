/*
 * Stand-in for the maker's call database and its small web service, which can't be reached from
 * here. The start command and the tests run it on 127.0.0.1 and point the JVM's http.proxyHost and
 * http.proxyPort at it, so the app's URLs stay as they are. It keeps phone records (number, name,
 * address, city, state, zip, carrier, geo) in a CSV file and answers the paths the app requests;
 * any other path gets an empty 404, as the third-party sites' pages end here.
 */
package calldb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CallDbServer {
    static final String[] FIELDS = {"number", "name", "address", "city", "state", "zip", "carrier", "geo"};

    private final File recordsFile;
    private final File settingsFile;
    private final File reportLog;
    private final Map<String, String[]> records = new LinkedHashMap<>();
    private final HttpServer server;

    /**
     * Loads the records CSV (one line a record in the order of FIELDS, a quoted field may hold
     * commas) and serves on 127.0.0.1 at the port, 0 for any free one. The settings file
     * (status, version, adpos) and the report log lie beside it, named after it.
     */
    public CallDbServer(File recordsFile, int port) throws IOException {
        this.recordsFile = recordsFile;
        String base = recordsFile.getPath().replaceFirst("\\.csv$", "");
        this.settingsFile = new File(base + ".properties");
        this.reportLog = new File(base + "-reports.log");
        if (recordsFile.exists()) {
            for (String line : Files.readAllLines(recordsFile.toPath(), StandardCharsets.UTF_8)) {
                List<String> fields = parseCsvLine(line);
                if (fields.size() == FIELDS.length && !fields.get(0).equals(FIELDS[0])) {
                    records.put(fields.get(0), fields.toArray(new String[0]));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The record of the number, in the order of FIELDS, or null. */
    public synchronized String[] getRecord(String number) {
        return records.get(number);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        if (path.equals("/projects/calldb/search.asp")) {
            body = search(query.get("p"));
        } else if (path.equals("/projects/calldb/add.asp")) {
            body = add(query);
        } else if (path.equals("/projects/calldb/submitgeo.asp")) {
            body = submitGeo(query.get("p"), query.get("c"));
        } else if (path.endsWith("/sendemail.asp") || path.endsWith("/sendemail_diag.asp")) {
            body = logReport(path, query.get("s"));
        } else if (path.equals("/rl_serverstatus.asp")) {
            body = setting("status", "");
        } else if (path.equals("/rl_plusversion.asp")) {
            body = setting("version", "0");
        } else if (path.equals("/rl_adpos.asp")) {
            body = setting("adpos", "");
        } else if (path.equals("/rl_interstitial.asp")) {
            body = "";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** A stored number's fields in the tags the app reads, after an <id>; nothing for an unknown one. */
    private synchronized String search(String number) {
        String[] record = number == null ? null : records.get(number);
        if (record == null) return "";
        StringBuilder page = new StringBuilder("<result><id>").append(new ArrayList<>(records.keySet()).indexOf(number) + 1).append("</id>");
        String[] tags = {null, "name", "address1", "city", "state", "zip", "carrier", "geo"};
        for (int i = 1; i < tags.length; i++) {
            page.append('<').append(tags[i]).append('>').append(record[i].replace("&", "&amp;")).append("</").append(tags[i]).append('>');
        }
        return page.append("</result>").toString();
    }

    private synchronized String add(Map<String, String> query) throws IOException {
        String number = query.get("n");
        if (number == null || number.isEmpty()) return "error";
        String[] old = records.get(number);
        String[] keys = {"n", "name", "a1", "c", "s", "z", "ca", "geo"};
        String[] record = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = query.get(keys[i]);
            record[i] = value != null ? value : old != null ? old[i] : "";
        }
        records.put(number, record);
        saveRecords();
        return "ok";
    }

    private synchronized String submitGeo(String number, String geo) throws IOException {
        String[] record = number == null ? null : records.get(number);
        if (record == null || geo == null) return "error";
        record[7] = geo;
        saveRecords();
        return "ok";
    }

    private synchronized String logReport(String path, String report) throws IOException {
        try (OutputStream out = new FileOutputStream(reportLog, true)) {
            out.write((path + " " + (report == null ? "" : report) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return "ok";
    }

    private String setting(String name, String fallback) throws IOException {
        Properties settings = new Properties();
        if (settingsFile.exists()) {
            try (FileInputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
        }
        return settings.getProperty(name, fallback);
    }

    private void saveRecords() throws IOException {
        StringBuilder csv = new StringBuilder(String.join(",", FIELDS)).append('\n');
        for (String[] record : records.values()) {
            for (int i = 0; i < record.length; i++) {
                if (i > 0) csv.append(',');
                csv.append('"').append(record[i].replace("\"", "\"\"")).append('"');
            }
            csv.append('\n');
        }
        Files.write(recordsFile.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    static List<String> parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** Runs the stand-in alone: java calldb.CallDbServer records.csv [port]. */
    public static void main(String[] args) throws IOException {
        CallDbServer server = new CallDbServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Call database stand-in on 127.0.0.1:" + server.getPort());
    }
}
