package multillect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Multillect translation API, which can't be reached from here: a local HTTP
 * server for the app's GET .../translate/json/1.0/ID?method=translate/api/translate&from=&to=&text=&sig=
 * It answers {"result":{"translated":...}}, translating word by word from the table in words.tsv
 * (a header of language codes, then a word per language on each line; unknown words pass through),
 * and {"error":{...}} with no result for another method, a missing text or a language that the
 * table lacks.
 */
public class MultillectServer implements HttpHandler {
    public static final String PATH = "/translate/json/1.0/";

    private final List<String[]> table;

    private MultillectServer(List<String[]> table) {
        this.table = table;
    }

    /**
     * Starts the server on a free port of this machine and points the app's multillect.url setting
     * at it.
     */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new MultillectServer(readTable()));
        server.start();
        System.setProperty("multillect.url", "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
        return server;
    }

    public static List<String[]> readTable() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                MultillectServer.class.getResourceAsStream("/words.tsv"), "UTF-8"));
        List<String[]> table = new ArrayList<String[]>();
        for (String line; (line = reader.readLine()) != null; ) {
            table.add(line.split("\t"));
        }
        reader.close();
        return table;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        List<String> languages = Arrays.asList(table.get(0));
        int from = languages.indexOf(query.get("from"));
        int to = languages.indexOf(query.get("to"));
        String text = query.get("text");
        JSONObject reply = new JSONObject();
        try {
            if (!"translate/api/translate".equals(query.get("method")) || text == null || from < 0 || to < 0) {
                reply.put("error", new JSONObject().put("code", 400).put("message", "Bad method, text or language"));
            } else {
                reply.put("result", new JSONObject().put("translated", translate(text, from, to)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String translate(String text, int from, int to) {
        StringBuilder translated = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String found = word;
            for (String[] row : table.subList(1, table.size())) {
                if (row[from].equalsIgnoreCase(word)) {
                    found = row[to];
                    break;
                }
            }
            translated.append(translated.length() == 0 ? "" : " ").append(found);
        }
        return translated.toString();
    }
}
