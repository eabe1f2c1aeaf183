package hymnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the church's hymn server behind AppConfig.baseUrl, which is not part of the app.
 * A small working server on the JDK's HttpServer, bound to 127.0.0.1, serving the data file
 * hymnserver/data.json (written for this project):
 * POST /auth/token, GET /hymns, /hymns/&lt;number&gt;, /hymnCategories (Bearer token), and the
 * form POST / with tag loadBranch, insertAssembly or searchAssembly. Inserted areas, districts and
 * assemblies are kept in memory for the life of the server.
 */
public final class HymnServer {

    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final String churchCode;
    private final JSONArray categories;
    private final JSONArray hymns;
    private final JSONArray areas;
    private final JSONArray districts;
    private final JSONArray assemblies;
    private boolean refuseTokens;

    private HymnServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(HymnServer.class.getResourceAsStream("data.json")));
        churchCode = data.getString("churchCode");
        categories = data.getJSONArray("categories");
        hymns = data.getJSONArray("hymns");
        areas = data.getJSONArray("areas");
        districts = data.getJSONArray("districts");
        assemblies = data.getJSONArray("assemblies");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at the given port; 0 picks a free one (see getPort()). */
    public static HymnServer start(int port) throws IOException {
        try {
            HymnServer hymnServer = new HymnServer(port);
            hymnServer.server.start();
            return hymnServer;
        } catch (JSONException ex) {
            throw new IOException("bad hymnserver/data.json", ex);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for AppConfig.baseUrl: "http://127.0.0.1:&lt;port&gt;". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Test hook: new title and body for one hymn in one language (ENG or YOR). */
    public synchronized void setHymnText(int number, String language, String title, String body) {
        JSONObject detail = findDetail(number, language);
        if (detail == null) {
            throw new IllegalArgumentException("no hymn " + number + " in " + language);
        }
        try {
            detail.put("title", title);
            detail.put("body", body);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Test hook: the hymn is sent from now on without its hymnDetail array. */
    public synchronized void removeHymnDetail(int number) {
        for (int i = 0; i < hymns.length(); i++) {
            if (hymns.optJSONObject(i).optInt("number") == number) {
                hymns.optJSONObject(i).remove("hymnDetail");
            }
        }
    }

    /** Test hook: while true, /auth/token and every Bearer token are refused with 401. */
    public synchronized void setRefuseTokens(boolean refuse) {
        refuseTokens = refuse;
    }

    /** Test hook: the requests served so far, each as "METHOD /path?query", oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            String body = read(exchange.getRequestBody());
            if (path.equals("/auth/token") && method.equals("POST")) {
                token(exchange, body);
            } else if (path.equals("/") && method.equals("POST")) {
                form(exchange, parseForm(body));
            } else if ((path.equals("/hymns") || path.startsWith("/hymns/") || path.equals("/hymnCategories"))
                    && method.equals("GET")) {
                if (!isTokenValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, error("unknown or missing token"));
                    return;
                }
                Map<String, String> params = parseForm(query);
                if (!churchCode.equals(params.get("churchCode"))) {
                    send(exchange, 400, error("unknown churchCode"));
                } else if (path.equals("/hymnCategories")) {
                    send(exchange, 200, categories.toString());
                } else {
                    hymns(exchange, path, params.get("language"));
                }
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (JSONException ex) {
            send(exchange, 500, error(String.valueOf(ex.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject credentials;
        try {
            credentials = new JSONObject(body);
        } catch (JSONException ex) {
            send(exchange, 400, error("body is not JSON"));
            return;
        }
        if (credentials.optString("Username").isEmpty() || credentials.optString("Password").isEmpty()) {
            send(exchange, 400, error("Username and Password are required"));
            return;
        }
        if (refuseTokens) {
            send(exchange, 401, error("token refused"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.US, "%02x", b));
        }
        long validTo = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(token.toString(), validTo);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject answer = new JSONObject();
        answer.put("access_token", token.toString());
        answer.put("valid_to", format.format(new Date(validTo)));
        send(exchange, 200, answer.toString());
    }

    private boolean isTokenValid(String authorization) {
        if (refuseTokens || authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Long validTo = tokens.get(authorization.substring("Bearer ".length()));
        return validTo != null && validTo > System.currentTimeMillis();
    }

    private void hymns(HttpExchange exchange, String path, String language) throws IOException, JSONException {
        if (language != null && !language.equals("ENG") && !language.equals("YOR")) {
            send(exchange, 400, error("language must be ENG or YOR"));
            return;
        }
        if (path.equals("/hymns")) {
            JSONArray answer = new JSONArray();
            for (int i = 0; i < hymns.length(); i++) {
                answer.put(hymnInLanguage(hymns.getJSONObject(i), language));
            }
            send(exchange, 200, answer.toString());
            return;
        }
        String number = path.substring("/hymns/".length());
        for (int i = 0; i < hymns.length(); i++) {
            if (hymns.getJSONObject(i).getString("number").equals(number)) {
                send(exchange, 200, hymnInLanguage(hymns.getJSONObject(i), language).toString());
                return;
            }
        }
        send(exchange, 404, error("no hymn " + number));
    }

    /** A copy of the hymn whose hymnDetail holds only the language asked (all when null). */
    private static JSONObject hymnInLanguage(JSONObject hymn, String language) throws JSONException {
        JSONObject copy = new JSONObject(hymn.toString());
        JSONArray details = hymn.optJSONArray("hymnDetail");
        if (details == null) {
            return copy;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < details.length(); i++) {
            if (language == null || language.equals(details.getJSONObject(i).getString("language"))) {
                kept.put(details.getJSONObject(i));
            }
        }
        copy.put("hymnDetail", kept);
        return copy;
    }

    private JSONObject findDetail(int number, String language) {
        for (int i = 0; i < hymns.length(); i++) {
            JSONObject hymn = hymns.optJSONObject(i);
            if (hymn.optInt("number") != number) {
                continue;
            }
            JSONArray details = hymn.optJSONArray("hymnDetail");
            for (int j = 0; j < details.length(); j++) {
                if (details.optJSONObject(j).optString("language").equals(language)) {
                    return details.optJSONObject(j);
                }
            }
        }
        return null;
    }

    private void form(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String tag = form.get("tag");
        JSONObject answer;
        if ("loadBranch".equals(tag)) {
            answer = loadBranch(form.get("load_type"), parseInt(form.get("item_code")),
                    "true".equals(form.get("is_spinner")));
        } else if ("insertAssembly".equals(tag)) {
            answer = insert(form);
        } else if ("searchAssembly".equals(tag)) {
            answer = search(form.get("keyword"));
        } else {
            answer = new JSONObject().put("error", true).put("error_msg", "Unknown tag: " + tag);
        }
        send(exchange, 200, answer.toString());
    }

    private JSONObject loadBranch(String loadType, int itemCode, boolean isSpinner) throws JSONException {
        JSONArray rows = new JSONArray();
        if ("AREA".equals(loadType)) {
            for (int i = 0; i < areas.length(); i++) {
                rows.put(areas.getJSONObject(i));
            }
        } else if ("DISTRICT".equals(loadType)) {
            for (int i = 0; i < districts.length(); i++) {
                JSONObject district = districts.getJSONObject(i);
                if (district.getInt("area_code") == itemCode) {
                    rows.put(new JSONObject().put("district_code", district.getInt("district_code"))
                            .put("district", district.getString("district")));
                }
            }
        } else if ("ASSEMBLY".equals(loadType)) {
            for (int i = 0; i < assemblies.length(); i++) {
                if (assemblies.getJSONObject(i).getInt("district_code") == itemCode) {
                    rows.put(assemblyRow(assemblies.getJSONObject(i)));
                }
            }
        } else {
            return new JSONObject().put("error", true).put("error_msg", "Unknown load_type: " + loadType);
        }
        return branchAnswer(loadType, isSpinner, rows);
    }

    private JSONObject search(String keyword) throws JSONException {
        if (keyword == null || keyword.trim().isEmpty()) {
            return new JSONObject().put("error", true).put("error_msg", "keyword is required");
        }
        String wanted = keyword.trim().toLowerCase(Locale.US);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < assemblies.length(); i++) {
            JSONObject row = assemblyRow(assemblies.getJSONObject(i));
            String text = (row.getString("assembly") + "\n" + row.getString("district") + "\n"
                    + row.getString("area") + "\n" + row.getString("address")).toLowerCase(Locale.US);
            if (text.contains(wanted)) {
                rows.put(row);
            }
        }
        return branchAnswer("ASSEMBLY", false, rows);
    }

    private static JSONObject branchAnswer(String mode, boolean isSpinner, JSONArray rows) throws JSONException {
        JSONObject info = new JSONObject()
                .put("is_download_exist", rows.length() > 0)
                .put("mode", mode)
                .put("is_spinner", isSpinner)
                .put("details", rows);
        return new JSONObject().put("error", false).put("download_info", info);
    }

    /** {area, district, assembly, address} of a stored assembly, names looked up by code. */
    private JSONObject assemblyRow(JSONObject assembly) throws JSONException {
        JSONObject district = find(districts, "district_code", assembly.getInt("district_code"));
        JSONObject area = find(areas, "area_code", district.getInt("area_code"));
        return new JSONObject().put("area", area.getString("area"))
                .put("district", district.getString("district"))
                .put("assembly", assembly.getString("assembly"))
                .put("address", assembly.getString("address"));
    }

    /**
     * Stores a new area, district (under area_code) or assembly (under district_code, which must
     * belong to area_code). IsExist is true when the entry stands in the store afterwards, newly
     * added or found there already (same name, ignoring case, under the same parent).
     */
    private JSONObject insert(Map<String, String> form) throws JSONException {
        String type = form.get("insert_type");
        int areaCode = parseInt(form.get("area_code"));
        int districtCode = parseInt(form.get("district_code"));
        String name;
        String message;
        boolean exists;
        if ("AREA".equals(type)) {
            name = trimmed(form.get("area"));
            exists = !name.isEmpty();
            if (!exists) {
                message = "Please give the area name";
            } else if (findByName(areas, "area", name, null, 0) != null) {
                message = name + " Area already exists";
            } else {
                areas.put(new JSONObject().put("area_code", nextCode(areas, "area_code")).put("area", name));
                message = name + " Area has been added";
            }
        } else if ("DISTRICT".equals(type)) {
            name = trimmed(form.get("district"));
            exists = !name.isEmpty() && find(areas, "area_code", areaCode) != null;
            if (!exists) {
                message = name.isEmpty() ? "Please give the district name" : "Unknown area";
            } else if (findByName(districts, "district", name, "area_code", areaCode) != null) {
                message = name + " District already exists";
            } else {
                districts.put(new JSONObject().put("district_code", nextCode(districts, "district_code"))
                        .put("area_code", areaCode).put("district", name));
                message = name + " District has been added";
            }
        } else if ("ASSEMBLY".equals(type)) {
            name = trimmed(form.get("assembly"));
            String address = trimmed(form.get("address"));
            JSONObject district = find(districts, "district_code", districtCode);
            exists = !name.isEmpty() && !address.isEmpty() && district != null
                    && district.getInt("area_code") == areaCode;
            if (!exists) {
                message = name.isEmpty() || address.isEmpty() ? "Please give the assembly name and address"
                        : "Unknown area or district";
            } else if (findByName(assemblies, "assembly", name, "district_code", districtCode) != null) {
                message = name + " Assembly already exists";
            } else {
                assemblies.put(new JSONObject().put("district_code", districtCode)
                        .put("assembly", name).put("address", address));
                message = name + " Assembly has been added";
            }
        } else {
            return new JSONObject().put("error", true).put("error_msg", "Unknown insert_type: " + type);
        }
        JSONObject info = new JSONObject().put("IsExist", exists).put("Message", message);
        return new JSONObject().put("error", false).put("info", info);
    }

    private static JSONObject find(JSONArray rows, String codeKey, int code) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt(codeKey) == code) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findByName(JSONArray rows, String nameKey, String name, String parentKey, int parent)
            throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString(nameKey).equalsIgnoreCase(name) && (parentKey == null || row.getInt(parentKey) == parent)) {
                return row;
            }
        }
        return null;
    }

    private static int nextCode(JSONArray rows, String codeKey) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).getInt(codeKey));
        }
        return max + 1;
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    /** Decodes "a=1&b=2" (a form body or a query string). */
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String error(String message) {
        return "{\"error\": " + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("missing input");
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
