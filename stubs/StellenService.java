/*
 * Stand-in for the app's web service (http://www.stellenapp.example/app/...), which can't be had
 * here. It answers the app's requests from the entries in stubs/entries.tsv and keeps each device's
 * settings while it runs. Start it with `java stubs/StellenService.java`; the tests start it too.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StellenService {
    /** Each category: the name the app shows, its mysearchprofil and its settings flag. */
    static final String[][] CATEGORIES = {
        {"KV UND FINANZEN", "commercial", "kv"},
        {"SPEDITION", "transport", "sped"},
        {"INDUSTRIE UND TECHNIK", "industry", "ind"},
        {"BAU UND GEWERBE", "construction", "bau"},
        {"INFORMATIK", "informatics", "inf"},
        {"GESUNDHEITSWESEN", "healthcare", "ges"},
    };
    static final String[] SETTINGS = {"company", "mail", "appversion", "enablepush", "pushsound",
        "kv", "sped", "ind", "bau", "inf", "ges", "filtervalue", "startpage"};

    /** kind (kandidat or job), id, category, fontColor, date, title, text */
    static final List<String[]> entries = new ArrayList<>();
    static final Map<String, Map<String, String>> devices = new HashMap<>();
    static HttpServer server;

    public static synchronized void main(String[] args) throws IOException {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/entries.tsv"), UTF_8)) {
            if (!line.startsWith("#")) {
                entries.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/app/", StellenService::handle);
        server.start();
        System.out.println("Web service stand-in on http://127.0.0.1:80/app/");
    }

    /** Stops the service, as when it is down; main starts it again. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
        entries.clear();
    }

    /** Answers one request at a time, under this class's lock: whoever holds it holds the answers. */
    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String type = path.startsWith("/app/android/") ? "text/html" : "application/json";
        String body = switch (path) {
            case "/app/android.php" -> command(query);
            case "/app/android/info.php" -> page("Pervivo", "Kandidaten und offene Stellen, jede Stunde neu.", "info");
            case "/app/android/kandidat.php" -> entryPage("kandidat", query.get("id"));
            case "/app/android/job.php" -> entryPage("job", query.get("id"));
            default -> null;
        };
        byte[] bytes = body == null ? new byte[0] : body.getBytes(ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=ISO-8859-1");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String command(Map<String, String> query) {
        switch (query.getOrDefault("cmd", "")) {
            case "candidateCatagories": return categories("kandidat");
            case "auftragCatagories": return categories("job");
            case "candidateCatagoriesList": return list("kandidat", query.get("mysearchprofil"));
            case "auftragCatagoriesList": return list("job", query.get("mysearchprofil"));
            case "getSettings": return getSettings(devices.get(query.get("deviceuid")));
            case "updateSettings": return updateSettings(query);
            case "getNews": return getNews(Long.parseLong(query.get("lastupdate")), devices.get(query.get("deviceuid")));
            default: return null;
        }
    }

    static String categories(String kind) {
        List<String> json = new ArrayList<>();
        for (String[] category : CATEGORIES) {
            long count = entries.stream().filter(e -> e[0].equals(kind) && e[2].equals(category[1])).count();
            json.add("{\"cat\":" + quote(category[0]) + ",\"count\":" + count + "}");
        }
        return array(json);
    }

    static String list(String kind, String profile) {
        List<String> json = new ArrayList<>();
        for (String[] e : entries) {
            if (e[0].equals(kind) && e[2].equals(profile)) {
                json.add("{\"id\":" + e[1] + ",\"title\":" + quote(e[5]) + ",\"fontColor\":" + quote(e[3]) + "}");
            }
        }
        return array(json);
    }

    static String getSettings(Map<String, String> settings) {
        if (settings == null) {
            return "[null]";
        }
        List<String> fields = new ArrayList<>();
        for (String name : SETTINGS) {
            fields.add(quote(name) + ":" + quote(settings.getOrDefault(name, "0")));
        }
        return "[{" + String.join(",", fields) + "}]";
    }

    static String updateSettings(Map<String, String> query) {
        Map<String, String> settings = new HashMap<>();
        query.forEach((name, value) -> settings.put(name, value.equals("true") ? "1" : value.equals("false") ? "0" : value));
        devices.put(query.get("deviceuid"), settings);
        return "true";
    }

    /** The entries of both kinds dated after lastupdate in the device's checked categories and matching its filter. */
    static String getNews(long lastupdate, Map<String, String> settings) {
        List<String> json = new ArrayList<>();
        for (String[] e : settings == null ? List.<String[]>of() : entries) {
            if (settings.getOrDefault(category(e[2])[2], "0").equals("1") && e[5].contains(settings.getOrDefault("filtervalue", ""))
                    && LocalDate.parse(e[4]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() > lastupdate) {
                json.add("{\"id\":" + e[1] + ",\"title\":" + quote(e[5]) + "}");
            }
        }
        return array(json);
    }

    static String[] category(String profile) {
        for (String[] category : CATEGORIES) {
            if (category[1].equals(profile)) {
                return category;
            }
        }
        throw new IllegalArgumentException(profile);
    }

    static String entryPage(String kind, String id) {
        for (String[] e : entries) {
            if (e[0].equals(kind) && e[1].equals(id)) {
                return page(e[5], category(e[2])[0] + ": " + e[6], kind);
            }
        }
        return null;
    }

    static String page(String title, String text, String contact) {
        return "<html><body><h1>" + title + "</h1><p>" + text + "</p><p><a href=\"mailto:" + contact
            + "@stellenapp.example\">Kontakt</a></p></body></html>";
    }

    /** A JSON array of the given objects, or null when there are none (the app tests for that). */
    static String array(List<String> objects) {
        return objects.isEmpty() ? "null" : "[" + String.join(",", objects) + "]";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
