// Stand-in for the taxi company's HTTP server (private/mobileapp/...), with an SMS outbox and an operator dispatch path.
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public class TaxiServer {
    private static final String DATA_FILE = "stubs/taxiserver/data.txt";
    private static final double FLAG_FALL = 3.0, PER_MILE = 2.0, MINUTES_PER_MILE = 3.0, MAS = 3600000;
    private static final int MIN_WAIT = 4;
    private static final long GRACE = 5 * 60000;

    private static class Customer {
        String telephone, uuid, name, email, pushId, code;
        boolean confirmed;
    }

    private static class Booking {
        String reference, customerReference, car;
        Map<String, String> params;
        Date time;
        boolean cancelled;
    }

    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();
    private final Map<String, double[]> cars = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> cards = new HashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int lastBooking, lastCard;

    private TaxiServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA_FILE))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        for (String[] r : rows("C")) {
            cars.put(r[1], new double[]{Double.parseDouble(r[2]), Double.parseDouble(r[3])});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static TaxiServer start(int port) throws IOException {
        TaxiServer s = new TaxiServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9292;
        start(port);
        System.out.println("Taxi server listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String out;
        try {
            out = route(ex.getRequestURI().getPath().substring(1), p);
        } catch (RuntimeException e) {
            out = fail("Bad request: " + e);
        }
        byte[] body = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String route(String path, Map<String, String> p) {
        switch (path) {
            case "private/mobileapp/register": return register(p);
            case "private/mobileapp/registercodev1": return confirm(p);
            case "private/mobileapp/updatenotificationdeviceid":
                customers.values().stream().filter(c -> Objects.equals(c.uuid, p.get("uuid")))
                        .forEach(c -> c.pushId = p.get("notificationDeviceId"));
                return ok();
            case "private/mobileapp/findv1": return find(p);
            case "private/mobileapp/quotev1": return quote(p);
            case "private/mobileapp/zoneinfov1": return zone(point(p, "latitude", "longitude"));
            case "private/mobileapp/zoneinfo": return zone(position(idRow(p)));
            case "private/mobileapp/bookv1":
            case "private/mobileapp/book": return book(p);
            case "private/mobileapp/retrievebookingv1":
            case "private/mobileapp/retrievebooking":
                for (Booking b : bookings.values()) {
                    if (b.params.equals(p)) {
                        return booked(b);
                    }
                }
                return fail("Booking not found");
            case "private/mobileapp/cancelbooking": {
                Booking b = bookings.get(p.get("reference"));
                if (b == null || b.cancelled) {
                    return fail(b == null ? "Unknown booking" : "This booking is already cancelled");
                }
                b.cancelled = true;
                return ok();
            }
            case "private/mobileapp/retrievebookingreference": {
                Booking b = bookings.get(p.get("reference"));
                return b == null ? fail("Unknown booking") : json("success", 1, "vehicleRegistration", b.car == null ? "-1" : b.car);
            }
            case "private/mobileapp/locatevehicle": {
                Booking b = bookings.get(p.get("reference"));
                if (b == null || b.car == null) {
                    return fail("Your taxi has not been dispatched yet");
                }
                double[] c = cars.get(b.car);
                return json("success", 1, "latitude", (int) Math.round(c[0] * MAS), "longitude", (int) Math.round(c[1] * MAS));
            }
            case "private/mobileapp/pickupcoordinates": {
                String[] r = idRow(p);
                if (r == null) {
                    return fail("Unknown pickup");
                }
                return r.length > 8
                        ? json("success", 1, "latitude", (int) Math.round(Double.parseDouble(r[7]) * MAS), "longitude", (int) Math.round(Double.parseDouble(r[8]) * MAS))
                        : json("success", 1, "easting", Double.parseDouble(r[5]), "northing", Double.parseDouble(r[6]));
            }
            case "private/mobileapp/feedback":
                feedback.add(new String[]{p.get("uuid"), p.get("rating"), p.get("feedback")});
                return ok();
            case "private/mobileapp/cardtypeinfov1":
                for (String[] r : rows("S")) {
                    if (r[1].equals(p.get("cardType"))) {
                        return json("success", 1, "serviceChargeType", r[2], "serviceCharge", r[3]);
                    }
                }
                return fail("Unknown card type");
            case "private/mobileapp/registercardv1":
                if (blank(p.get("cardToken"))) {
                    return fail("Card token missing");
                }
                String cardId = String.valueOf(++lastCard);
                cards.put(cardId, p);
                return json("success", 1, "cardId", cardId);
            case "private/mobileapp/deletecardv1":
                return cards.remove(p.get("cardId")) == null ? fail("Unknown card") : ok();
            case "sms": {
                String message = outbox.get(p.get("telephone"));
                return message == null ? fail("No message for this telephone") : json("success", 1, "message", message);
            }
            case "customer": {
                Customer c = customers.get(p.get("telephone"));
                return c == null ? fail("Unknown customer") : json("success", 1, "name", c.name, "email", String.valueOf(c.email),
                        "notificationDeviceId", String.valueOf(c.pushId), "confirmed", c.confirmed);
            }
            case "dispatch": return dispatch(p);
            case "feedback": {
                String[] f = feedback.stream().filter(r -> Objects.equals(r[0], p.get("uuid"))).reduce((a, b) -> b).orElse(null);
                return f == null ? fail("No feedback from this uuid") : json("success", 1, "rating", f[1], "feedback", f[2]);
            }
            default: return null;
        }
    }

    private String register(Map<String, String> p) {
        if (blank(p.get("name")) || blank(p.get("telephone"))) {
            return fail("Name and telephone are required");
        }
        Customer c = new Customer();
        c.telephone = p.get("telephone");
        c.uuid = p.get("uuid");
        c.name = p.get("name");
        c.email = p.get("email");
        c.pushId = p.get("notificationDeviceId");
        c.code = String.format("%04d", random.nextInt(10000));
        customers.put(c.telephone, c);
        outbox.put(c.telephone, "Your taxi app code is " + c.code);
        System.out.println("SMS to " + c.telephone + ": " + outbox.get(c.telephone));
        return ok();
    }

    private String confirm(Map<String, String> p) {
        Customer c = customers.get(p.get("telephone"));
        if (c == null || !c.code.equals(p.get("registrationCode"))) {
            return fail("Wrong code");
        }
        c.confirmed = true;
        List<String> addresses = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Booking b : bookings.values()) {
            double[] at = point(b.params, "pickupLatitude", "pickupLongitude");
            String d = b.params.get("pickupDescription");
            if (c.telephone.equals(b.params.get("telephone")) && at != null && d != null && seen.add(d)) {
                addresses.add(json("description", d, "latitude", at[0], "longitude", at[1]));
            }
        }
        return json("success", 1, "registerAddresses", addresses);
    }

    private String find(Map<String, String> p) {
        String query = p.getOrDefault("findPickup", "").toLowerCase();
        List<String> found = new ArrayList<>();
        for (String[] r : rows) {
            boolean match = !query.isBlank() && (r[0].equals("A") || r[0].equals("I"));
            for (String word : query.trim().split("[\\s,]+")) {
                match &= r[1].toLowerCase().contains(word);
            }
            if (match && r[0].equals("A")) {
                found.add(json("description", r[1], "latitude", Double.parseDouble(r[2]), "longitude", Double.parseDouble(r[3]),
                        "houseRequired", r[4].equals("1")));
            } else if (match) {
                found.add(json("description", r[1], "latitude", 0, "longitude", 0, "houseRequired", false,
                        "bookPickupId", Long.parseLong(r[2]), "bookPostCodeTaxiCompanyId", Long.parseLong(r[3]), "teleAtlasId", Long.parseLong(r[4])));
            }
        }
        return found.isEmpty() ? fail("null") : json("success", 1, "findAddresses", found);
    }

    private String quote(Map<String, String> p) {
        double[] from = point(p, "pickupLatitude", "pickupLongitude"), to = point(p, "destLatitude", "destLongitude");
        if (from == null || to == null) {
            return fail("Fare unavailable");
        }
        List<String> prices = new ArrayList<>();
        for (int seats = 4; seats <= 8; seats++) {
            double estimate = (FLAG_FALL + PER_MILE * miles(from, to)) * (1 + (seats - 4) * 0.15);
            prices.add(json("description", seats + " Seater", "minimumPrice", Math.round(estimate * 9) / 10.0,
                    "maximumPrice", Math.round(estimate * 11) / 10.0));
        }
        return json("success", 1, "prices", prices);
    }

    private String zone(double[] at) {
        if (at == null) {
            return fail("Unknown position");
        }
        double nearest = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> car : cars.entrySet()) {
            if (bookings.values().stream().noneMatch(b -> !b.cancelled && car.getKey().equals(b.car))) {
                nearest = Math.min(nearest, miles(at, car.getValue()));
            }
        }
        String windows = fullyBooked().stream().map(r -> r[1] + "," + r[2]).collect(Collectors.joining(","));
        return nearest == Double.MAX_VALUE ? json("success", 1, "fullyBookedTimes", windows)
                : json("success", 1, "waitTime", Math.max(MIN_WAIT, (int) Math.ceil(nearest * MINUTES_PER_MILE)), "fullyBookedTimes", windows);
    }

    private String book(Map<String, String> p) {
        Customer c = customers.get(p.get("telephone"));
        if (c == null || !c.confirmed || !Objects.equals(c.uuid, p.get("uuid"))) {
            return fail("Please register your phone number first");
        }
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("bookTime"));
            for (String[] r : fullyBooked()) {
                SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date end = zoned.parse(r[2]);
                if (time.after(zoned.parse(r[1])) && time.before(end)) {
                    return fail("We are fully booked until " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(end));
                }
            }
        } catch (Exception e) {
            return fail("Invalid booking time");
        }
        if (time.getTime() < System.currentTimeMillis() - GRACE) {
            return fail("The booking time has passed");
        }
        Booking b = new Booking();
        b.reference = String.valueOf(800000 + ++lastBooking);
        b.customerReference = String.format("TX%03d", lastBooking);
        b.params = p;
        b.time = time;
        bookings.put(b.reference, b);
        return booked(b);
    }

    private String booked(Booking b) {
        return json("success", 1, "bookReference", b.reference, "bookCustomerReference", b.customerReference,
                "bookTime", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(b.time));
    }

    private String dispatch(Map<String, String> p) {
        Booking b = bookings.get(p.get("reference"));
        String car = p.get("vehicleRegistration");
        double[] at = p.containsKey("latitude") ? point(p, "latitude", "longitude") : cars.get(car);
        if (b == null || b.cancelled || blank(car) || at == null) {
            return fail("Unknown or cancelled booking, or no vehicle position");
        }
        cars.put(car, at);
        b.car = car;
        return ok();
    }

    private String[] idRow(Map<String, String> p) {
        for (String[] r : rows("I")) {
            if (same(p, "bookPickupId", r[2]) && same(p, "bookPostCodeTaxiCompanyId", r[3]) && same(p, "teleAtlasId", r[4])) {
                return r;
            }
        }
        return null;
    }

    private static boolean same(Map<String, String> p, String key, String value) {
        return !p.containsKey(key) || p.get(key).equals(value);
    }

    // Coordinates of an id-based pickup; a rough OS grid to degrees conversion when it has none, enough for a wait time.
    private static double[] position(String[] r) {
        if (r == null || r.length > 8) {
            return r == null ? null : new double[]{Double.parseDouble(r[7]), Double.parseDouble(r[8])};
        }
        double lat = 49 + (Double.parseDouble(r[6]) + 100000) / 111230;
        return new double[]{lat, -2 + (Double.parseDouble(r[5]) - 400000) / (111320 * Math.cos(Math.toRadians(lat)))};
    }

    // Fully booked windows; a start or end written as days from today and a local time (+3 18:00) is dated when asked.
    private List<String[]> fullyBooked() {
        return rows("F").stream().map(r -> new String[]{r[0], when(r[1]), when(r[2])}).collect(Collectors.toList());
    }

    private static String when(String s) {
        if (!s.startsWith("+")) {
            return s;
        }
        String[] dayTime = s.substring(1).split(" ");
        return LocalDate.now().plusDays(Integer.parseInt(dayTime[0])).atTime(LocalTime.parse(dayTime[1]))
                .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }

    private List<String[]> rows(String type) {
        return rows.stream().filter(r -> r[0].equals(type)).collect(Collectors.toList());
    }

    private static double[] point(Map<String, String> p, String lat, String lng) {
        if (blank(p.get(lat)) || blank(p.get(lng))) {
            return null;
        }
        double[] at = {Double.parseDouble(p.get(lat)), Double.parseDouble(p.get(lng))};
        return at[0] == 0 && at[1] == 0 ? null : at;
    }

    private static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    private static void parse(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String ok() {
        return json("success", 1);
    }

    private static String fail(String description) {
        return json("success", 0, "description", description);
    }

    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(value(kv[i])).append(':').append(value(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    // Strings are quoted; list elements are JSON objects already.
    private static String value(Object v) {
        if (v instanceof String) {
            return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
        if (v instanceof List) {
            return ((List<?>) v).stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        }
        return String.valueOf(v);
    }
}
