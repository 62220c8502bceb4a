/*
 * Stand-in for the POS back end, which can't be had here: the JSON API under
 * Config.URL (HTTP on 127.0.0.1:8080) and SocketService's line socket
 * (127.0.0.1:1336), written from the app's own calls (shared/SERVER-API.md).
 * Every answer is computed from the data file it is started on and from the
 * state that approvals, rejections, logins, passwords and avatars change.
 * Run: java posserver.PosServer <data file>; tests call start(file) in-process.
 */
package posserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosServer {
    public static final int HTTP_PORT = 8080;
    public static final int SOCKET_PORT = 1336;
    static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    private HttpServer http;
    private ServerSocket lineServer;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> user name
    private final List<byte[]> avatars = new ArrayList<>();
    private JSONObject data;
    private LocalDate today;

    public static void main(String[] args) throws Exception {
        start(args[0]);
        System.out.println("POS stand-in serving " + args[0] + " on http://127.0.0.1:" + HTTP_PORT
                + "/ and line socket 127.0.0.1:" + SOCKET_PORT);
    }

    public static PosServer start(String dataFile) throws IOException {
        PosServer server = new PosServer();
        server.load(dataFile);
        InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server.http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        server.lineServer = new ServerSocket();
        server.lineServer.setReuseAddress(true);
        server.lineServer.bind(new InetSocketAddress(local, SOCKET_PORT));
        Thread acceptor = new Thread(server::accept, "PosServer-socket");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    // reads the data file again: every change of state is dropped; a signed-in user stays signed in
    public synchronized void load(String dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        today = LocalDate.now();
        avatars.clear();
    }

    public void stop() {
        http.stop(0);
        try {
            lineServer.close();
        } catch (IOException ignored) {
        }
        for (Client client : clients) client.close();
        clients.clear();
    }

    // ---------------- HTTP ----------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/avatar/")) {
                int index = Integer.parseInt(path.substring("/avatar/".length()));
                if (index < 0 || index >= avatars.size()) {
                    send(exchange, 404, "image/png", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", avatars.get(index));
                }
                return;
            }
            if (path.equals("/mobile/v1/login")) {
                reply(exchange, 200, login(new JSONObject(new String(body, StandardCharsets.UTF_8))));
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = token == null ? null : user(tokens.get(token));
            if (user == null) {
                reply(exchange, 401, result(false, "Unauthorized"));
                return;
            }
            if (path.equals("/mobile/v1/user/change-avatar")) {
                reply(exchange, 200, changeAvatar(user, exchange.getRequestHeaders().getFirst("Content-Type"), body));
                return;
            }
            JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            JSONObject answer = route(path, request, user, token);
            if (answer == null) {
                reply(exchange, 404, result(false, "Unknown call " + path));
            } else {
                reply(exchange, 200, answer);
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, result(false, "Bad request: " + e.getMessage()));
        }
    }

    private JSONObject route(String path, JSONObject request, JSONObject user, String token) throws JSONException {
        switch (path) {
            case "/mobile/v1/logout":
                tokens.remove(token);
                return result(true, "Logged out");
            case "/mobile/v1/user/change-password":
                if (!user.getString("password").equals(request.optString("old_password"))) {
                    return result(false, "The old password is wrong");
                }
                user.put("password", request.getString("new_password"));
                return result(true, "Password changed");
            case "/mobile/v1/customer/list-customer-booking":
                return listCustomerBooking(dayOfDateTime(request.getString("dateTime")));
            case "/mobile/v1/customer/approve-booking":
                return approve(request.getInt("id"), request.optString("type", "booking"));
            case "/mobile/v1/customer/reject-booking":
                return reject(request.getInt("id"));
            case "/mobile/v1/order/list-order":
                return listOrder(dayOfDateTime(request.getString("dateTime")));
            case "/mobile/v1/order/income-order-week":
                return incomeOrderWeek(appDate(request.getString("fromDate")), appDate(request.getString("toDate")));
            case "/mobile/v1/customer/income-week":
                return ok(days(appDate(request.getString("fromDate")), appDate(request.getString("toDate"))));
            case "/mobile/v1/worker/income-month":
                return incomeMonth(appDate(request.getString("dateIncome")));
            case "/mobile/v1/worker/get-worker-date-period":
                return workerPeriod(appDate(request.getString("fromDate")), appDate(request.getString("toDate")));
            default:
                return null;
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(request.optString("username"))
                    && user.getString("password").equals(request.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("username"));
                JSONObject answer = result(true, "Login success");
                answer.put("data", new JSONObject().put("token", token).put("nickname", user.getString("nickname"))
                        .put("avatar", user.optString("avatar", "")).put("license", user.getString("license")));
                return answer;
            }
        }
        return result(false, "Wrong user name or password");
    }

    private JSONObject user(String name) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(name)) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONObject changeAvatar(JSONObject user, String contentType, byte[] body) throws JSONException {
        byte[] image = filePart(contentType, body, "avatar");
        if (image == null) return result(false, "No avatar was sent");
        avatars.add(image);
        String url = "http://pos-server.example:" + HTTP_PORT + "/avatar/" + (avatars.size() - 1);
        user.put("avatar", url);
        return result(true, "Avatar changed").put("data", url);
    }

    // the bytes of the multipart/form-data part of that name, or null
    static byte[] filePart(String contentType, byte[] body, String name) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        int start = 0;
        while ((start = text.indexOf(delimiter, start)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (headersEnd < 0 || next < 0) return null;
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private JSONObject listCustomerBooking(LocalDate day) throws JSONException {
        TreeMap<String, JSONObject> byTime = new TreeMap<>();
        JSONArray bookings = data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (b.optBoolean("rejected") || !dayOf(b).equals(day)) continue;
            JSONArray services = new JSONArray();
            JSONArray lines = b.getJSONArray("services");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject s = lines.getJSONObject(j);
                services.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                        .put("price", s.getDouble("price")));
            }
            byTime.put(b.getString("time") + "#" + b.getInt("id"), new JSONObject().put("id", b.getInt("id"))
                    .put("customer_fullname", b.getString("customer_fullname")).put("customer_phone", b.getString("customer_phone"))
                    .put("date", day.format(APP_DATE)).put("time", b.getString("time"))
                    .put("worker_nickname", workerName(b.opt("worker_id"))).put("status", b.getInt("status"))
                    .put("lstService", services));
        }
        JSONArray welcomes = new JSONArray();
        JSONArray all = data.getJSONArray("welcomes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.getJSONObject(i);
            if (w.optBoolean("approved") || !dayOf(w).equals(day)) continue;
            JSONArray details = new JSONArray();
            JSONArray lines = w.getJSONArray("lines");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject l = lines.getJSONObject(j);
                details.put(names(l).put("wd_price", l.getDouble("price")).put("worker_nickname", workerName(l.opt("worker_id")))
                        .put("wd_datetime", day + " " + l.getString("time") + ":00"));
            }
            welcomes.put(new JSONObject().put("welcome_id", w.getInt("welcome_id")).put("customer_id", w.getInt("customer_id"))
                    .put("customer_fullname", w.getString("customer_fullname")).put("customer_phone", w.getString("customer_phone"))
                    .put("lstWelcomeDetail", details));
        }
        return ok(new JSONObject().put("list_booking", new JSONArray(byTime.values())).put("list_welcome", welcomes));
    }

    private JSONObject approve(int id, String type) throws JSONException {
        boolean welcome = type.equals("welcome");
        JSONObject found = find(welcome ? "welcomes" : "bookings", welcome ? "welcome_id" : "id", id);
        if (found == null || found.optBoolean("rejected") || found.optBoolean("approved")
                || (!welcome && found.getInt("status") != 2)) {
            return result(false, "Nothing waits for approval under " + type + " " + id);
        }
        if (welcome) found.put("approved", true); else found.put("status", 3);
        return result(true, "Approved").put("notification", (welcome ? "Welcome of " : "Booking of ")
                + guestName(found) + " approved");
    }

    private JSONObject reject(int id) throws JSONException {
        JSONObject booking = find("bookings", "id", id);
        if (booking == null || booking.optBoolean("rejected")) return result(false, "No booking " + id);
        booking.put("rejected", true);
        return result(true, "Rejected").put("notification", "Booking of " + guestName(booking) + " rejected");
    }

    private JSONObject listOrder(LocalDate day) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            JSONArray details = new JSONArray();
            for (JSONObject l : lines(o, day, day)) {
                details.put(names(l).put("price", l.getDouble("price")).put("worker_nickname", workerName(l.opt("worker_id")))
                        .put("datetime", dayOf(l) + " " + l.getString("time") + ":00"));
            }
            if (details.length() == 0) continue;
            answer.put(new JSONObject().put("order_id", o.getInt("order_id")).put("order_customer_id", o.getInt("customer_id"))
                    .put("customer_fullname", o.getString("customer_fullname")).put("customer_phone", o.getString("customer_phone"))
                    .put("lstOrderDetail", details));
        }
        return ok(answer);
    }

    private JSONObject incomeOrderWeek(LocalDate from, LocalDate to) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            JSONArray details = new JSONArray();
            for (JSONObject l : lines(o, from, to)) {
                details.put(names(l).put("orderdetail_price", l.getDouble("price")).put("salary", l.getDouble("salary"))
                        .put("tip", l.getDouble("tip")).put("datetime", dayOf(l) + " " + l.getString("time") + ":00"));
            }
            if (details.length() == 0) continue;
            answer.put(new JSONObject().put("order_customer_id", o.getInt("customer_id")).put("order_bill", o.getString("bill"))
                    .put("lstOrderDetail", details));
        }
        return ok(answer);
    }

    private JSONObject incomeMonth(LocalDate date) throws JSONException {
        LocalDate first = date.withDayOfMonth(1);
        JSONArray detail = days(first, first.plusMonths(1).minusDays(1));
        double amount = 0, expense = 0;
        for (int i = 0; i < detail.length(); i++) {
            amount += detail.getJSONObject(i).getDouble("amount");
            expense += detail.getJSONObject(i).getDouble("expense");
        }
        return ok(new JSONObject().put("month", date.getMonthValue()).put("year", date.getYear()).put("amount", amount)
                .put("expense", expense).put("profit", amount - expense).put("detail", detail));
    }

    // the days of the range with an order line or an expense, in date order
    private JSONArray days(LocalDate from, LocalDate to) throws JSONException {
        TreeMap<LocalDate, double[]> days = new TreeMap<>();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            for (JSONObject l : lines(orders.getJSONObject(i), from, to)) {
                days.computeIfAbsent(dayOf(l), d -> new double[2])[0] += l.getDouble("price");
            }
        }
        JSONArray expenses = data.getJSONArray("expenses");
        for (int i = 0; i < expenses.length(); i++) {
            JSONObject e = expenses.getJSONObject(i);
            LocalDate day = dayOf(e);
            if (!day.isBefore(from) && !day.isAfter(to)) days.computeIfAbsent(day, d -> new double[2])[1] += e.getDouble("amount");
        }
        JSONArray answer = new JSONArray();
        for (Map.Entry<LocalDate, double[]> d : days.entrySet()) {
            answer.put(new JSONObject().put("date_order", d.getKey().format(ISO_DATE)).put("amount", d.getValue()[0])
                    .put("expense", d.getValue()[1]));
        }
        return answer;
    }

    private JSONObject workerPeriod(LocalDate from, LocalDate to) throws JSONException {
        JSONArray workers = data.getJSONArray("workers");
        JSONArray orders = data.getJSONArray("orders");
        JSONArray answer = new JSONArray();
        for (int w = 0; w < workers.length(); w++) {
            JSONObject worker = workers.getJSONObject(w);
            int ticket = 0;
            double tip = 0, amount = 0;
            for (int i = 0; i < orders.length(); i++) {
                for (JSONObject l : lines(orders.getJSONObject(i), from, to)) {
                    if (l.optInt("worker_id", -1) != worker.getInt("id")) continue;
                    ticket++;
                    tip += l.getDouble("tip");
                    amount += l.getDouble("price");
                }
            }
            answer.put(new JSONObject().put("id", worker.getInt("id")).put("nickname", worker.getString("nickname"))
                    .put("ticket", ticket).put("tip", tip).put("amount", amount));
        }
        return ok(answer);
    }

    private List<JSONObject> lines(JSONObject order, LocalDate from, LocalDate to) throws JSONException {
        List<JSONObject> inRange = new ArrayList<>();
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            LocalDate day = dayOf(lines.getJSONObject(i));
            if (!day.isBefore(from) && !day.isAfter(to)) inRange.add(lines.getJSONObject(i));
        }
        return inRange;
    }

    // a service line names its service, a package line its package detail; the other is null
    private static JSONObject names(JSONObject line) throws JSONException {
        return new JSONObject().put("service_name", line.isNull("service_name") ? JSONObject.NULL : line.getString("service_name"))
                .put("packagedetail_name", line.isNull("packagedetail_name") ? JSONObject.NULL : line.getString("packagedetail_name"));
    }

    private Object workerName(Object workerId) throws JSONException {
        if (workerId == null || workerId == JSONObject.NULL) return JSONObject.NULL;
        JSONObject worker = find("workers", "id", ((Number) workerId).intValue());
        return worker == null ? JSONObject.NULL : worker.getString("nickname");
    }

    private JSONObject find(String list, String key, int id) throws JSONException {
        JSONArray all = data.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt(key) == id) return all.getJSONObject(i);
        }
        return null;
    }

    private static String guestName(JSONObject o) {
        String name = o.optString("customer_fullname");
        return name.isEmpty() ? "a guest" : name;
    }

    private LocalDate dayOf(JSONObject o) throws JSONException {
        return today.plusDays(o.getInt("day"));
    }

    // "yyyy-MM-dd HH:mm" or "yyyy-MM-dd hh:mm": the date part only
    static LocalDate dayOfDateTime(String dateTime) {
        return LocalDate.parse(dateTime.substring(0, 10), ISO_DATE);
    }

    static LocalDate appDate(String date) {
        return LocalDate.parse(date, APP_DATE);
    }

    private static JSONObject result(boolean success, String msg) {
        try {
            return new JSONObject().put("success", success).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------- the line socket ----------------

    private void accept() {
        while (!lineServer.isClosed()) {
            try {
                Client client = new Client(lineServer.accept());
                clients.add(client);
                Thread reader = new Thread(client, "PosServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** How many connections are registered with that licence. */
    public int registered(String license) {
        int count = 0;
        for (Client client : clients) if (license.equals(client.license)) count++;
        return count;
    }

    private void relay(Client from, JSONObject message) {
        for (Client client : clients) {
            if (client != from && from.license != null && from.license.equals(client.license)) client.send(message.toString());
        }
    }

    private class Client implements Runnable {
        final Socket socket;
        final PrintWriter out;
        volatile String license;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true);
        }

        // {"action":"register","data":licence}; {"action":"message","data":{module,action,msg}}; or that inner object bare
        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        JSONObject message = new JSONObject(line);
                        String action = message.optString("action");
                        if (action.equals("register")) {
                            license = message.getString("data");
                        } else if (action.equals("message")) {
                            relay(this, message.getJSONObject("data"));
                        } else if (message.has("module")) {
                            relay(this, message);
                        }
                    } catch (JSONException ignored) {
                        // not a message of the protocol: skipped
                    }
                }
            } catch (IOException ignored) {
            } finally {
                clients.remove(this);
                close();
            }
        }

        synchronized void send(String line) {
            out.println(line);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
