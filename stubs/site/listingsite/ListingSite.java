// Stand-in for the TV listing site that TvSearch reads, which can't be reached from here: a small
// HTTP server (JDK only) that answers the keyword search and the programme pages from its own data
// file, stubs/site/programs.tsv. Start it from the project's root as
//   java stubs/site/listingsite/ListingSite.java [port] [data file]
// and point the app at it with -Dtvsearch.site=http://127.0.0.1:PORT.
package listingsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListingSite {
    static final int PAGE_SIZE = 20;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

    record Program(int id, String platform, String area, int day, LocalTime start, LocalTime end,
                   String channel, String title, String summary, String detail) {
        LocalDateTime startsAt() {
            return LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(day).atTime(start);
        }
    }

    private final List<Program> programs = new ArrayList<>();

    ListingSite(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            programs.add(new Program(programs.size() + 1, f[0], f[1], Integer.parseInt(f[2]),
                    LocalTime.parse(f[3], TIME), LocalTime.parse(f[4], TIME), f[5], f[6], f[7], f[8]));
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, Path data) throws IOException {
        ListingSite site = new ListingSite(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/schedulesBySearch.action", exchange -> site.search(exchange));
        server.createContext("/schedule/", exchange -> site.programPage(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/site/programs.tsv");
        HttpServer server = start(port, data);
        System.out.println("listing-site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The programmes of a platform (and area) holding every word of the keyword, by start. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String area = cookie(exchange, "gtv.stationAreaId");
        String[] words = query.getOrDefault("condition.keyword", "").trim().split("[\\s　]+");
        List<Program> found = new ArrayList<>();
        for (Program p : programs) {
            if (!p.platform().equals(query.get("stationPlatformId"))) {
                continue;
            }
            if (area != null && !p.area().equals("all") && !p.area().equals(area)) {
                continue;
            }
            String text = p.title() + " " + p.summary() + " " + p.detail();
            boolean all = true;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparing(Program::startsAt));

        int from = Math.min(Integer.parseInt(query.getOrDefault("index", "0")), found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        String count = String.format("    %,d件中 %d～%d件を表示", found.size(), from + 1, to);
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html>\r\n<html>\r\n<head>\r\n<meta charset=\"UTF-8\">\r\n")
            .append("<title>番組検索結果</title>\r\n</head>\r\n<body>\r\n")
            .append(count).append("\r\n");
        for (Program p : found.subList(from, to)) {
            LocalDateTime start = p.startsAt();
            long minutes = (ChronoUnit.MINUTES.between(p.start(), p.end()) + 24 * 60) % (24 * 60);
            page.append("<div class=\"utileList\">\r\n")
                .append("<h2><a href=\"/schedule/").append(p.id()).append(".action\">")
                .append(escape(p.title())).append("</a></h2>\r\n")
                .append("<p class=\"utileListProperty\">\r\n")
                .append(start.getMonthValue()).append('/').append(start.getDayOfMonth()).append(" (")
                .append(start.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).append(") ")
                .append(p.start().format(TIME)).append('～')
                .append(p.end().format(TIME))
                .append(" (").append(minutes).append("分)\r\n")
                .append("    ").append(escape(p.channel())).append("\r\n")
                .append("</p>\r\n</div>\r\n");
        }
        page.append(count).append("\r\n</body>\r\n</html>\r\n");
        send(exchange, 200, page.toString());
    }

    /** /schedule/ID.action: the programme's summary and detail. */
    private void programPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Program program = null;
        for (Program p : programs) {
            if (path.equals("/schedule/" + p.id() + ".action")) {
                program = p;
            }
        }
        if (program == null) {
            send(exchange, 404, "<html><body>not found</body></html>\r\n");
            return;
        }
        send(exchange, 200, "<!DOCTYPE html>\r\n<html>\r\n<head>\r\n<meta charset=\"UTF-8\">\r\n"
                + "<title>" + escape(program.title()) + "</title>\r\n</head>\r\n<body>\r\n"
                + "<h1>" + escape(program.title()) + "</h1>\r\n"
                + "<h2 class=\"contBlockNav\">番組概要</h2>\r\n"
                + "<p class=\"basicTxt\">" + escape(program.summary()) + "</p>\r\n"
                + "<h2 class=\"contBlockNav\">番組詳細</h2>\r\n"
                + "<p class=\"basicTxt\">" + escape(program.detail()) + "</p>\r\n"
                + "</body>\r\n</html>\r\n");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
