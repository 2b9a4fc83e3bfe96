// Part of the stand-in for the app's web server (see StubServer): the data and the /api calls.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StubServer): the data of data.json and the app's /api calls
 * working on it. Callers hold the class lock.
 */
final class Api {

    /** A refused call: its HTTP status and message. */
    static final class Fail extends RuntimeException {
        final int code;
        /** The call's app handler reads only arrays, so the message goes out as plain text. */
        boolean text;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Call {
        JsonElement run(JsonObject q);
    }

    static final Map<String, Call> CALLS = new HashMap<>();
    /** Calls whose app handler overrides only the array callback. */
    static final Set<String> ARRAY_ONLY = new HashSet<>();
    static JsonObject db;
    static int nextId = 1000;

    static final DateTimeFormatter A2 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter TZ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final Pattern AT = Pattern.compile("@(?:now([+-]\\d+)?|(-?\\d+)(?: (\\d\\d):(\\d\\d))?)");

    // ---- data ----

    static void load(String json) {
        db = resolve(JsonParser.parseString(json)).getAsJsonObject();
        for (JsonObject v : rows("vehicles")) v.add("points", points(v));
        for (JsonObject v : rows("visits"))
            for (int k = 1; k < i(v, "repeat"); k++) {
                JsonObject c = copy(v, "repeat");
                c.addProperty("id", String.valueOf(Integer.parseInt(s(v, "id")) + k));
                c.addProperty("localTodo", A2.format(LocalDateTime.parse(s(v, "localTodo")).plusMinutes((long) k * i(v, "every"))));
                c.add("poiCode", v.getAsJsonArray("poiCodes").get(k % v.getAsJsonArray("poiCodes").size()));
                db.getAsJsonArray("visits").add(c);
            }
        for (String t : new String[]{"digoutCommands", "carSharingEvents", "userTraces", "hubRegistrations"}) if (!db.has(t)) db.add(t, new JsonArray());
    }

    /** Turns the "@..." times of data.json into local yyyy-MM-dd'T'HH:mm:ss of today's calendar. */
    static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(resolve(x.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int k = 0; k < a.size(); k++) a.set(k, resolve(a.get(k)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = AT.matcher(e.getAsString());
            if (m.matches()) {
                LocalDateTime t = m.group(2) == null ? now().plusMinutes(m.group(1) == null ? 0 : Long.parseLong(m.group(1)))
                        : LocalDate.now().plusDays(Long.parseLong(m.group(2))).atTime(m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
                        m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                return new JsonPrimitive(A2.format(t));
            }
        }
        return e;
    }

    /**
     * A vehicle's positions from its trips: start P, moves T (or the event a path point names third), stop p, one every
     * "every" minutes; the odometer reads lastVehicleDashboardDistance at the end of the last trip.
     */
    static JsonArray points(JsonObject v) {
        JsonArray out = new JsonArray();
        double km = 0;
        for (JsonObject trip : rows(v, "trips")) {
            JsonArray path = trip.getAsJsonArray("path");
            LocalDateTime start = LocalDateTime.parse(s(trip, "start"));
            int every = i(trip, "every"), last = path.size() - 1;
            for (int k = 0; k <= last; k++) {
                JsonArray p = path.get(k).getAsJsonArray(), prev = path.get(Math.max(k - 1, 0)).getAsJsonArray();
                double lat = p.get(0).getAsDouble(), lon = p.get(1).getAsDouble();
                double m = metres(prev.get(0).getAsDouble(), prev.get(1).getAsDouble(), lat, lon);
                double angle = Math.toDegrees(Math.atan2(lon - prev.get(1).getAsDouble(), lat - prev.get(0).getAsDouble()));
                km += m / 1000;
                out.add(obj("eventId", k == 0 ? "P" : k == last ? "p" : p.size() > 2 ? p.get(2).getAsString() : "T", "odometer", km, "localDate", A2.format(start.plusMinutes((long) k * every)),
                        "latitude", lat, "longitude", lon, "metres", m, "angle", (int) Math.round((angle + 360) % 360),
                        "speed", k == 0 || k == last ? 0 : (int) Math.round(m / (every * 60.0) * 3.6),
                        "address", k == 0 ? s(trip, "from") : k == last ? s(trip, "to") : null));
            }
        }
        for (JsonElement pt : out) {
            double at = pt.getAsJsonObject().remove("odometer").getAsDouble();
            if (v.has("lastVehicleDashboardDistance")) pt.getAsJsonObject().addProperty("odometer", (int) Math.round(i(v, "lastVehicleDashboardDistance") - km + at));
        }
        return out;
    }

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    static String stamp() {
        return A2.format(now());
    }

    /** A request's yyyy-MM-dd'T'HH:mm:ss.SSSZ as a local stamp. */
    static String tz(JsonObject q, String k) {
        return A2.format(OffsetDateTime.parse(s(q, k), TZ).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
    }

    static long millis(String stamp) {
        return LocalDateTime.parse(stamp).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static JsonObject dateObj(String stamp) {
        return obj("Date", "/Date(" + millis(stamp) + ")/");
    }

    static boolean between(String t, String from, String to) {
        return t != null && !t.isEmpty() && t.compareTo(from) >= 0 && t.compareTo(to) <= 0;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- JSON helpers ----

    static List<JsonObject> rows(String table) {
        return rows(db, table);
    }

    static List<JsonObject> rows(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        JsonElement a = o == null ? null : o.get(k);
        if (a != null && a.isJsonArray()) for (JsonElement e : a.getAsJsonArray()) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject row(String table, String key, Object val) {
        for (JsonObject r : rows(table)) if (val != null && val.toString().equals(s(r, key))) return r;
        return null;
    }

    static JsonObject need(String table, String key, Object val) {
        JsonObject r = row(table, key, val);
        if (r == null) throw new Fail(404, table + " " + val + " not found");
        return r;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The first of these keys that the object has (for beans whose field names vary). */
    static String s(JsonObject o, String... keys) {
        for (String k : keys) if (s(o, k) != null) return s(o, k);
        return null;
    }

    static int i(JsonObject o, String k) {
        String v = s(o, k);
        return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    static double d(JsonObject o, String... keys) {
        String v = s(o, keys);
        return v == null ? 0 : Double.parseDouble(v);
    }

    static boolean b(JsonObject o, String k) {
        return "true".equals(s(o, k));
    }

    static boolean same(JsonObject a, JsonObject b, String k) {
        return s(a, k) != null && s(a, k).equals(s(b, k));
    }

    /** An object of key/value pairs; a Java null leaves the key out, JsonNull.INSTANCE writes null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) if (kv[k + 1] != null) o.add((String) kv[k], json(kv[k + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        return v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString());
    }

    static JsonArray array(Collection<?> c) {
        JsonArray a = new JsonArray();
        for (Object x : c) a.add(json(x));
        return a;
    }

    static JsonElement orNull(Object v) {
        return v == null ? JsonNull.INSTANCE : json(v);
    }

    static JsonObject copy(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String k : drop) c.remove(k);
        return c;
    }

    static void set(JsonObject o, JsonObject q, String... keys) {
        for (String k : keys) if (q.has(k)) o.add(k, q.get(k));
    }

    static String id() {
        return String.valueOf(++nextId);
    }

    // ---- who sees what ----

    static JsonObject person(JsonObject q) {
        JsonObject p = row("persons", "personCode", s(q, "personCode"));
        if (p == null) throw new Fail(401, "Unknown person");
        return p;
    }

    /** Superadmin, admin and passepartout see every vehicle of their client, at any time. */
    static boolean seesAll(JsonObject p) {
        int r = i(p, "userRole");
        return r == 1 || r == 2 || r == 12;
    }

    /** The others see the plates and periods of deviceToAccess and of their car-sharing reservations. */
    static List<String[]> access(JsonObject p) {
        List<String[]> l = new ArrayList<>();
        for (JsonObject a : rows(p, "deviceToAccess")) l.add(new String[]{s(a, "plate"), s(a, "periodFrom"), s(a, "periodTo")});
        for (JsonObject r : rows("reservations")) if (same(p, r, "personCode")) l.add(new String[]{s(r, "plate"), s(r, "dateFrom"), s(r, "dateTo")});
        return l;
    }

    static boolean sees(JsonObject p, String plate, String when) {
        if (seesAll(p)) return same(p, row("vehicles", "plate", plate), "clientCode");
        for (String[] a : access(p)) if (a[0].equals(plate) && between(when, a[1], a[2])) return true;
        return false;
    }

    /** The plates the person may use now. */
    static Set<String> plates(JsonObject p) {
        Set<String> l = new LinkedHashSet<>();
        for (JsonObject v : rows("vehicles")) if (sees(p, s(v, "plate"), stamp())) l.add(s(v, "plate"));
        return l;
    }

    static JsonObject trace(JsonObject v, JsonObject pt, int dailyKm) {
        JsonObject t = obj("idVehicle", s(v, "idVehicle"), "plate", s(v, "plate"), "driver", orEmpty(s(v, "driver")), "eventId", s(pt, "eventId"),
                "localDate", s(pt, "localDate"), "address", s(pt, "address"), "speed", i(pt, "speed"), "angle", i(pt, "angle"),
                "location", obj("latitude", d(pt, "latitude"), "longitude", d(pt, "longitude"), "address", s(pt, "address")),
                "canLockDoors", b(v, "canLockDoors"), "dailyKm", dailyKm);
        for (String k : new String[]{"vehicleStatus", "vehicleClassification", "macAddress", "distance", "lastVehicleDashboardDistance", "icon", "dinStatus", "dinTime", "featureDout"})
            if (v.has(k)) t.add(k, v.get(k));
        if (pt.has("odometer")) t.add("lastVehicleDashboardDistance", pt.get("odometer"));
        return t;
    }

    // ---- contracts ----

    /** An external user (role 11) sees the POIs of his contract, the others every POI of their client. */
    static Set<String> contractPois(JsonObject p) {
        Set<String> l = new LinkedHashSet<>();
        if (i(p, "userRole") != 11) for (JsonObject poi : rows("pois")) if (same(poi, p, "clientCode")) l.add(s(poi, "code"));
        for (JsonObject c : rows("contracts"))
            if (same(c, p, "clientCode") && (i(p, "userRole") != 11 || same(c, p, "contractCode")))
                for (JsonElement e : c.getAsJsonArray("pois")) l.add(e.getAsString());
        return l;
    }

    static String ivClient(JsonObject iv) {
        JsonObject poi = row("pois", "code", s(iv, "codePoi"));
        return poi != null ? s(poi, "clientCode") : s(iv, "clientCode");
    }

    /** Open interventions and today's, POI alerts until deleted, weather alerts until they end. */
    static boolean daily(JsonObject iv) {
        String today = LocalDate.now() + "T00:00:00", end = LocalDate.now() + "T23:59:59";
        int type = i(iv, "type"), status = i(iv, "status");
        if (type == 1) return true;
        if (type == 2) return s(iv, "localCheckout").isEmpty() || s(iv, "localCheckout").compareTo(today) >= 0;
        return status >= 1 && status <= 3 || between(s(iv, "localCreationDate"), today, end)
                || between(s(iv, "localCheckin"), today, end) || between(s(iv, "localCheckout"), today, end);
    }

    static List<JsonObject> dailyOf(String poiCode) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject iv : rows("interventions")) if (poiCode.equals(s(iv, "codePoi")) && daily(iv)) l.add(iv);
        return l;
    }

    static JsonObject poiOut(JsonObject poi) {
        boolean alert = false;
        for (JsonObject iv : rows("interventions")) alert |= i(iv, "type") == 1 && i(iv, "status") != 4 && s(poi, "code").equals(s(iv, "codePoi"));
        JsonObject o = obj("id", s(poi, "id"), "code", s(poi, "code"), "name", s(poi, "name"), "address", orNull(s(poi, "address")),
                "notes", orNull(s(poi, "notes")), "contractStatus", i(poi, "contractStatus"), "contractType", alert ? 1 : i(poi, "contractType"));
        if (poi.has("location")) o.add("location", poi.get("location"));
        return o;
    }

    static JsonObject entry(JsonObject poi, List<JsonObject> ivs) {
        JsonArray a = new JsonArray();
        for (JsonObject iv : ivs) a.add(copy(iv, "clientCode"));
        return obj("poi", poi == null ? JsonNull.INSTANCE : poiOut(poi), "interventions", a);
    }

    /** An intervention with its POI and the POI's daily interventions, the given one first. */
    static JsonObject entryOf(JsonObject iv) {
        JsonObject poi = row("pois", "code", s(iv, "codePoi"));
        List<JsonObject> l = new ArrayList<>();
        l.add(iv);
        if (poi != null) for (JsonObject o : dailyOf(s(poi, "code"))) if (o != iv) l.add(o);
        return entry(poi, l);
    }

    static JsonObject intervention(JsonObject p, JsonObject q) {
        JsonObject iv = need("interventions", "id", i(q, "id"));
        String poi = s(iv, "codePoi");
        if (poi.isEmpty() ? !s(p, "clientCode").equals(ivClient(iv)) : !contractPois(p).contains(poi)) throw new Fail(403, "Intervention not visible");
        return iv;
    }

    // ---- salesforce ----

    static JsonObject visitOut(JsonObject v) {
        JsonObject poi = need("pois", "code", s(v, "poiCode")), route = row("routes", "code", s(v, "routeCode"));
        String code = s(v, "code") != null && !s(v, "code").isEmpty() ? s(v, "code") : route == null ? null : s(route, "assignedToCode");
        JsonObject rem = poi.has("reminder") ? copy(poi.getAsJsonObject("reminder")) : null;
        if (rem != null) for (String k : new String[]{"creationDate", "modificationDate"}) rem.add(k, dateObj(s(rem, k)));
        JsonObject po = obj("id", s(poi, "id"), "code", s(poi, "code"), "name", s(poi, "name"), "address", orNull(s(poi, "address")),
                "location", poi.get("location"), "reminder", rem);
        JsonObject o = obj("id", s(v, "id"), "code", orNull(code), "notes", orNull(s(v, "notes")), "localTodo", s(v, "localTodo"),
                "localCheckin", orEmpty(s(v, "localCheckin")), "localCheckout", orEmpty(s(v, "localCheckout")), "isCycle", b(v, "isCycle"),
                "localDurationCycle", orEmpty(s(v, "localDurationCycle")), "recurrentCycle", i(v, "recurrentCycle"), "priority", i(v, "priority"),
                "duration", i(v, "duration"), "signatureStream", orNull(s(v, "signatureStream")), "signatureName", orNull(s(v, "signatureName")),
                "signatureLog", orNull(s(v, "signatureLog")), "routeCode", orNull(s(v, "routeCode")),
                "routeDescription", orNull(route == null ? null : s(route, "description")), "poi", po);
        set(o, v, "checkInLocation", "checkOutLocation");
        return o;
    }

    static String orEmpty(String v) {
        return v == null ? "" : v;
    }

    static boolean visible(JsonObject p, JsonObject visit) {
        JsonObject route = row("routes", "code", s(visit, "routeCode"));
        return s(p, "personCode").equals(s(visit, "code")) || route != null && s(p, "personCode").equals(s(route, "assignedToCode"));
    }

    static JsonObject routeOut(JsonObject r) {
        JsonObject who = row("persons", "personCode", s(r, "assignedToCode"));
        return obj("code", s(r, "code"), "category", s(r, "category"), "description", s(r, "description"), "assignedToCode", s(r, "assignedToCode"),
                "assignedToName", who == null ? null : s(who, "personName"), "plate", s(r, "plate"), "available", s(r, "assignedToCode") == null);
    }

    /** The client's route of that code on the request's day. */
    static JsonObject route(JsonObject p, JsonObject q) {
        for (JsonObject r : rows("routes"))
            if (s(r, "code").equals(s(q, "routeCode")) && same(r, p, "clientCode") && between(s(r, "day"), tz(q, "periodFrom").substring(0, 10) + "T00:00:00", tz(q, "periodTo")))
                    return r;
        throw new Fail(404, "Route not found");
    }

    /** A plate taken that day by someone else's route. */
    static void plateFree(JsonObject p, JsonObject route, String plate) {
        for (JsonObject r : rows("routes"))
            if (r != route && plate != null && plate.equals(s(r, "plate")) && same(r, route, "day") && !s(p, "personCode").equals(s(r, "assignedToCode")))
                throw new Fail(409, "Vehicle " + plate + " is in use on route " + s(r, "description"));
    }

    // ---- attachments ----

    /** Stores the request's attachments, each owned by a row of the owner table (by its id). */
    static void attachments(String table, String owner, String ownerKey, JsonObject q) {
        JsonArray out = new JsonArray();
        for (JsonObject a : rows(q, "attachments")) {
            JsonObject row = obj("attachID", "A" + id(), "uploadedLocalDate", stamp());
            set(row, a, "salesforceID", "vehicleID", "uploadedBy", "fileStream", "type", "filename");
            JsonObject o = need(owner, "id", s(a, ownerKey));
            if (o.has("plate")) row.addProperty("plate", s(o, "plate"));
            out.add(row);
        }
        db.getAsJsonArray(table).addAll(out);
    }

    static JsonObject attachOut(JsonObject a, boolean stream, boolean utc) {
        JsonObject o = copy(a, "plate");
        if (!stream) o.remove("fileStream");
        if (utc) o.addProperty("uploadedLocalDate", A2.format(LocalDateTime.parse(s(a, "uploadedLocalDate")).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)));
        return o;
    }

    static JsonObject remove(String table, String key, String val) {
        JsonObject r = need(table, key, val);
        db.getAsJsonArray(table).remove(r);
        return r;
    }

    // ---- the calls ----

    static void call(String name, boolean arrayOnly, Call c) {
        CALLS.put(name.toLowerCase(), c);
        if (arrayOnly) ARRAY_ONLY.add(name.toLowerCase());
    }

    static {
        call("Auth/AppLogin", false, q -> {
            JsonObject p = null;
            for (JsonObject x : rows("persons")) if (s(x, "username").equalsIgnoreCase(String.valueOf(s(q, "username")))) p = x;
            if (p == null || !s(p, "password").equals(s(q, "password"))) throw new Fail(401, "Wrong username or password");
            if (s(p, "expire").compareTo(stamp()) < 0) return obj("status", 3, "statusDescription", "The account has expired");
            JsonObject c = need("clients", "clientCode", s(p, "clientCode")), dev = null;
            String deviceId = orEmpty(s(q, "deviceId"));
            for (JsonObject x : rows("devices")) if (same(x, p, "personCode") && deviceId.equals(s(x, "deviceId"))) dev = x;
            for (JsonObject x : rows("devices")) if (dev == null && same(x, p, "personCode") && same(x, q, "oldDeviceId")) (dev = x).addProperty("deviceId", deviceId);
            if (dev != null) set(dev, q, "token", "OSVersion");
            JsonArray acc = new JsonArray(), cars = new JsonArray();
            for (String[] a : access(p)) acc.add(obj("deviceToAccess", obj("plate", a[0]), "periodFrom", dateObj(a[1]), "periodTo", dateObj(a[2])));
            for (JsonObject r : rows("reservations"))
                if (same(r, p, "personCode") && !b(r, "ended")) cars.add(obj("clientCode", s(r, "clientCode"), "plate", s(r, "plate"), "macAddress", s(r, "macAddress"),
                        "dateFrom", millis(s(r, "dateFrom")) / 1000, "dateTo", millis(s(r, "dateTo")) / 1000, "id", i(r, "id")));
            JsonObject out = obj("status", dev != null ? 200 : 10,
                    "identity", obj("username", s(p, "username"), "password", s(p, "password"), "userRole", i(p, "userRole"),
                            "expire", dateObj(s(p, "expire")), "deviceToAccess", acc),
                    "personCode", s(p, "personCode"), "personName", s(p, "personName"), "clientCode", s(c, "clientCode"), "clientName", s(c, "clientName"),
                    "clientHasContractsEnabled", b(c, "hasContracts"), "clientHasCarSharingEnabled", b(c, "hasCarSharing"), "isClientStock", b(c, "isClientStock"),
                    "clientHasDistributorEnabled", b(c, "hasDistributor"), "clientHasSalesforceEnabled", b(c, "hasSalesforce"),
                    "clientHasTimeTrackingEnabled", b(c, "hasTimeTracking"), "isSalesforceEnabled", b(p, "isSalesforceEnabled"),
                    "policies", s(p, "policies"), "contractCode", s(p, "contractCode"), "countryBoundsCoords", c.get("countryBoundsCoords"));
            if (b(c, "hasCarSharing")) out.add("listDeviceVehicleCarSharing", cars);
            return out;
        });
        call("Auth/RegisterDevice", false, q -> {
            JsonObject p = person(q), dev = null;
            String deviceId = orEmpty(s(q, "deviceId"));
            for (JsonObject x : rows("devices")) if (same(x, p, "personCode") && deviceId.equals(s(x, "deviceId"))) dev = x;
            if (dev == null) db.getAsJsonArray("devices").add(dev = obj("personCode", s(p, "personCode"), "deviceId", deviceId));
            set(dev, q, "deviceName", "model", "OSVersion", "token", "isSalesforceEnabled", "isMobileRouteEnabled");
            return new JsonObject();
        });

        call("Location/GetRealtime", true, q -> {
            JsonObject p = person(q);
            Set<String> wanted = new HashSet<>();
            if (q.has("listPlate")) for (JsonElement e : q.getAsJsonArray("listPlate")) wanted.add(e.getAsString());
            String now = stamp(), today = LocalDate.now() + "T00:00:00";
            JsonArray out = new JsonArray();
            for (JsonObject v : rows("vehicles")) {
                if (!wanted.isEmpty() && !wanted.contains(s(v, "plate"))) continue;
                JsonObject last = null;
                double km = 0;
                for (JsonObject pt : rows(v, "points"))
                    if (s(pt, "localDate").compareTo(now) <= 0 && sees(p, s(v, "plate"), s(pt, "localDate"))) {
                        last = pt;
                        if (s(pt, "localDate").compareTo(today) >= 0) km += d(pt, "metres") / 1000;
                    }
                if (last != null) out.add(trace(v, last, (int) Math.round(km)));
            }
            for (JsonObject bc : rows("beacons"))
                if (seesAll(p) && same(bc, p, "clientCode") && b(bc, "hasPosition") && (wanted.isEmpty() || wanted.contains(s(bc, "plate"))))
                    out.add(obj("idVehicle", s(bc, "id"), "plate", s(bc, "plate"), "driver", s(bc, "name"), "eventId", "b", "localDate", s(bc, "localDate"),
                            "address", s(bc, "address"), "location", obj("latitude", d(bc, "latitude"), "longitude", d(bc, "longitude"), "address", s(bc, "address")),
                            "canLockDoors", false));
            return out;
        });
        call("Location/GetHistory", true, q -> {
            JsonObject p = person(q), v = row("vehicles", "plate", s(q, "plate"));
            String from = s(q, "periodFrom") + "T00:00:00", to = s(q, "periodTo") + "T23:59:59", now = stamp();
            JsonArray out = new JsonArray();
            for (JsonObject pt : rows(v, "points"))
                if (between(s(pt, "localDate"), from, to) && s(pt, "localDate").compareTo(now) <= 0 && sees(p, s(v, "plate"), s(pt, "localDate"))) {
                    // A point has a PTO time only when its event is a PTO one; the vehicle's is its current one.
                    JsonObject t = trace(v, pt, 0);
                    if (!List.of("20", "21", "V", "v", "30", "31", "40", "41", "1000", "1001").contains(s(pt, "eventId"))) t.remove("dinTime");
                    out.add(t);
                }
            return out;
        });
        call("Location/SetUserPositionTrace", false, q -> {
            db.getAsJsonArray("userTraces").add(obj("personCode", s(q, "plate"), "clientCode", s(q, "clientCode"), "deviceId", s(q, "deviceId"),
                    "location", q.get("location"), "localDate", s(q, "localDate")));
            return new JsonObject();
        });
        call("Groups/getGroups", false, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject g : rows("groups")) if (s(g, "clientCode").equals(s(q, "_arg"))) out.add(copy(g, "clientCode"));
            return out;
        });

        call("Device/changeVehicleStatus", false, q -> {
            need("vehicles", "plate", s(q, "plate")).addProperty("vehicleStatus", i(q, "status"));
            return new JsonObject();
        });
        call("Device/getPlates", true, q -> array(plates(person(q))));
        call("Device/setDigout", false, q -> {
            JsonObject p = person(q), v = row("vehicles", "plate", s(q, "plate"));
            if (v == null || !sees(p, s(v, "plate"), stamp())) throw new Fail(404, "Vehicle not found");
            boolean has = false;
            for (JsonObject f : rows(v, "featureDout")) has |= i(f, "digoutNumber") == i(q, "digoutNumber");
            if (!has) throw new Fail(400, "The vehicle has no output " + i(q, "digoutNumber"));
            JsonObject settings = db.getAsJsonObject("settings");
            String acked = A2.format(now().minusSeconds(i(settings, "digoutAckSeconds"))), today = LocalDate.now() + "T00:00:00";
            int sent = 0;
            for (JsonObject c : rows("digoutCommands"))
                if (same(c, q, "plate") && i(c, "digoutNumber") == i(q, "digoutNumber")) {
                    if (s(c, "sent").compareTo(acked) > 0) throw new Fail(409, "A command on this output is waiting for its acknowledgement");
                    if (s(c, "sent").compareTo(today) >= 0) sent++;
                }
            if (sent >= i(settings, "digoutDailyLimit")) throw new Fail(403, "Maximum number of commands reached for today");
            db.getAsJsonArray("digoutCommands").add(obj("plate", s(q, "plate"), "digoutNumber", i(q, "digoutNumber"), "enable", b(q, "enable"),
                    "personCode", s(p, "personCode"), "message", s(q, "message"), "sent", stamp()));
            return new JsonObject();
        });
        call("Dashboard/GetDashBoard", false, q -> {
            JsonObject p = person(q);
            if (!sees(p, s(q, "plate"), stamp())) throw new Fail(404, "Vehicle not found");
            JsonObject dash = row("dashboards", "plate", s(q, "plate"));
            JsonArray values = new JsonArray();
            boolean[] has = new boolean[5];
            for (JsonObject v : rows(dash, "values")) {
                JsonObject o = copy(v);
                o.addProperty("plate", s(q, "plate"));
                values.add(o);
                has[i(v, "iosType")] = true;
            }
            JsonObject tacho = dash != null && dash.has("tacho") ? copy(dash.getAsJsonObject("tacho")) : null;
            if (tacho != null) tacho.addProperty("Plate", s(q, "plate"));
            return obj("DashBoardData", values, "TachoData", tacho, "hasFlag", has[0], "hasCan", has[1], "hasSensor", has[2],
                    "hasTacho", has[3] || tacho != null, "hasContinental", has[4]);
        });

        call("Poi/getPoiCategories", true, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : rows("poiCategories")) if (same(c, q, "clientCode")) out.add(copy(c, "clientCode"));
            return out;
        });
        call("Poi/insertPoi", false, q -> {
            JsonObject in = q.getAsJsonObject("poi");
            if (in == null || s(in, "code") == null || s(in, "name") == null || s(in, "name").trim().isEmpty()) throw new Fail(400, "A POI needs a code and a name");
            if (row("pois", "code", s(in, "code")) != null) throw new Fail(409, "A POI with this code exists");
            JsonObject cat = row("poiCategories", "categoryCode", s(in, "categoryCode")), loc = in.getAsJsonObject("location");
            JsonObject poi = obj("id", id(), "code", s(in, "code"), "clientCode", s(in, "clientCode"), "name", s(in, "name"), "address", s(in, "address"),
                    "notes", s(in, "notes"), "categoryCode", s(in, "categoryCode"), "categoryDescription", cat == null ? s(in, "categoryDescription") : s(cat, "name"),
                    "contractStatus", 0, "contractType", 0,
                    "location", loc == null ? null : obj("latitude", d(loc, "latitude", "lat"), "longitude", d(loc, "longitude", "lon", "lng")));
            db.getAsJsonArray("pois").add(poi);
            return poi;
        });
        call("Poi/updatePoiLocation", false, q -> {
            JsonObject poi = need("pois", "code", s(q, "code"));
            poi.add("location", obj("latitude", d(q, "latitude"), "longitude", d(q, "longitude")));
            set(poi, q, "address");
            return poi;
        });

        call("Contracts/GetPoisWithDailyInterventions", false, q -> {
            JsonObject p = person(q);
            Set<String> mine = contractPois(p);
            JsonArray out = new JsonArray();
            if (s(q, "codePoi") != null) {
                if (!mine.contains(s(q, "codePoi"))) throw new Fail(404, "POI not found");
                out.add(entry(need("pois", "code", s(q, "codePoi")), dailyOf(s(q, "codePoi"))));
                return out;
            }
            for (String code : mine) if (!dailyOf(code).isEmpty()) out.add(entry(need("pois", "code", code), dailyOf(code)));
            for (JsonObject iv : rows("interventions"))
                if (i(iv, "type") == 2 && daily(iv) && s(p, "clientCode").equals(ivClient(iv))) out.add(entry(null, List.of(iv)));
            return out;
        });
        call("Contracts/getPoisWithinRadius", true, q -> {
            JsonArray out = new JsonArray();
            for (String code : contractPois(person(q))) {
                JsonObject poi = need("pois", "code", code), loc = poi.getAsJsonObject("location");
                if (loc != null && metres(d(q, "centerLatitude"), d(q, "centerLongitude"), d(loc, "latitude"), d(loc, "longitude")) <= d(q, "radius"))
                    out.add(entry(poi, dailyOf(code)));
            }
            return out;
        });
        call("Contracts/updateContractIntervention", false, q -> {
            JsonObject p = person(q), iv = intervention(p, q);
            set(iv, q, "notes", "notesAlert", "localCheckin", "localCheckout");
            if (q.has("checkInLocation")) {
                iv.add("checkInLocation", q.get("checkInLocation"));
                iv.addProperty("localCheckin", stamp());
                iv.addProperty("status", Math.max(2, i(q, "status")));
            } else if (q.has("checkOutLocation")) {
                if (s(iv, "localCheckin").isEmpty()) throw new Fail(409, "Check in first");
                iv.add("checkOutLocation", q.get("checkOutLocation"));
                iv.addProperty("localCheckout", stamp());
                iv.addProperty("status", 4);
            } else if (q.has("status")) {
                iv.addProperty("status", i(q, "status"));
            }
            JsonObject poi = row("pois", "code", s(iv, "codePoi"));
            if (poi != null && i(iv, "type") == 0) poi.addProperty("contractStatus", i(iv, "status"));
            return entryOf(iv);
        });
        call("Contracts/addInterventionAlert", false, q -> {
            JsonObject p = person(q);
            int type = i(q, "type");
            if (type == 1 && !contractPois(p).contains(s(q, "codePoi")) || type != 1 && type != 2) throw new Fail(400, "Not an alert of a visible POI");
            JsonObject iv = obj("id", Integer.parseInt(id()), "codePoi", type == 1 ? s(q, "codePoi") : "", "clientCode", s(p, "clientCode"), "type", type, "status", 0,
                    "notes", "", "notesAlert", orEmpty(s(q, "notesAlert")), "createdBy", s(p, "personCode"), "localCreationDate", stamp(),
                    "localCheckin", orEmpty(s(q, "localCheckin")), "localCheckout", orEmpty(s(q, "localCheckout")));
            db.getAsJsonArray("interventions").add(iv);
            // The POI with its daily interventions, the new alert last: the map shows a POI's last one.
            return type == 1 ? entry(row("pois", "code", s(iv, "codePoi")), dailyOf(s(iv, "codePoi"))) : entryOf(iv);
        });
        call("Contracts/deleteInterventionAlert", false, q -> {
            JsonObject p = person(q), iv = intervention(p, q);
            if (i(iv, "type") == 0) throw new Fail(409, "Only alerts can be deleted");
            db.getAsJsonArray("interventions").remove(iv);
            JsonObject poi = row("pois", "code", s(iv, "codePoi"));
            return entry(poi, poi == null ? List.of() : dailyOf(s(poi, "code")));
        });
        call("Contracts/getInterventionAlerts", false, q -> {
            JsonObject p = person(q);
            Set<String> mine = contractPois(p);
            JsonArray out = new JsonArray();
            for (JsonObject iv : rows("interventions"))
                if (i(iv, "type") == 2 && daily(iv) && s(p, "clientCode").equals(ivClient(iv))) out.add(entry(null, List.of(iv)));
            // An entry for each alert: the list shows an entry by its first intervention.
            for (String code : mine)
                for (JsonObject iv : dailyOf(code)) if (i(iv, "type") == 1) out.add(entry(need("pois", "code", code), List.of(iv)));
            return out;
        });
        call("Contracts/DeleteAttachments", false, q -> {
            person(q);
            for (JsonObject a : rows("attachments"))
                if (String.valueOf(i(q, "interventionID")).equals(s(a, "salesforceID")) && (s(q, "type") == null || same(a, q, "type")))
                    db.getAsJsonArray("attachments").remove(a);
            return new JsonObject();
        });
        call("Contracts/insertAttachment", false, q -> {
            person(q);
            attachments("attachments", "interventions", "salesforceID", q);
            return new JsonObject();
        });

        call("Device/getBeaconsToInit", true, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject bc : rows("beacons"))
                if (same(bc, q, "clientCode")) out.add(obj("id", s(bc, "id"), "plate", s(bc, "plate"), "imei", s(bc, "imei"), "name", orEmpty(s(bc, "name")), "hasPosition", b(bc, "hasPosition")));
            return out;
        });
        call("Device/initBeacons", false, q -> beacons(q, false));
        call("Device/resetBeacons", false, q -> beacons(q, true));

        call("TimeTracking/getDailyWorkShifts", true, q -> {
            JsonObject p = person(q);
            String from = tz(q, "periodFrom"), to = tz(q, "periodTo");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject w : rows("workShifts")) if (same(w, p, "personCode") && between(s(w, "startLocalDate"), from, to)) out.add(w);
            // Newest first: the app numbers the cards down from the list's size.
            out.sort(Comparator.comparing((JsonObject w) -> s(w, "startLocalDate")).thenComparing(w -> w.get("id").getAsLong()).reversed());
            return array(out);
        });
        call("TimeTracking/startWorkShift", false, q -> {
            JsonObject p = person(q);
            for (JsonObject w : rows("workShifts"))
                if (same(w, p, "personCode") && i(w, "type") == 1 && s(w, "endLocalDate") == null && !b(w, "canceled"))
                    throw new Fail(409, "A work shift is already running");
            JsonObject w = obj("id", Long.parseLong(id()), "personCode", s(p, "personCode"), "type", 1, "startLocalDate", stamp(), "notes", s(q, "notes"),
                    "plate", s(q, "plate"), "duration", "", "canceled", false, "startLatitude", d(q, "latitude"), "startLongitude", d(q, "longitude"));
            db.getAsJsonArray("workShifts").add(w);
            return w;
        });
        call("TimeTracking/stopWorkShift", false, q -> {
            JsonObject w = need("workShifts", "id", s(q, "id"));
            if (s(w, "endLocalDate") != null || b(w, "canceled")) throw new Fail(409, "The work shift is already stopped");
            w.addProperty("endLocalDate", stamp());
            w.addProperty("stopLatitude", d(q, "latitude"));
            w.addProperty("stopLongitude", d(q, "longitude"));
            return w;
        });
        call("TimeTracking/cancelWorkShift", false, q -> {
            JsonObject w = need("workShifts", "id", s(q, "id"));
            if (b(w, "canceled")) throw new Fail(409, "The work shift is already cancelled");
            w.addProperty("canceled", true);
            w.addProperty("cancelCausal", s(q, "causal"));
            return w;
        });
        call("TimeTracking/editWorkShiftNotes", false, q -> {
            JsonObject w = need("workShifts", "id", s(q, "id"));
            w.addProperty("notes", s(q, "notes"));
            return w;
        });
        call("TimeTracking/addLunchTime", false, q -> {
            JsonObject p = person(q);
            JsonObject w = obj("id", Long.parseLong(id()), "personCode", s(p, "personCode"), "type", 3, "startLocalDate", stamp(), "notes", s(q, "notes"),
                    "place", s(q, "place"), "canceled", false, "startLatitude", d(q, "latitude"), "startLongitude", d(q, "longitude"));
            db.getAsJsonArray("workShifts").add(w);
            return w;
        });
        call("TimeTracking/getVehicles", true, q -> array(plates(person(q))));

        call("Salesforce/getSalesforces", false, q -> {
            JsonObject p = person(q);
            String from = tz(q, "periodFrom"), to = tz(q, "periodTo");
            JsonArray out = new JsonArray();
            for (JsonObject v : rows("visits")) if (visible(p, v) && between(s(v, "localTodo"), from, to)) out.add(visitOut(v));
            return out;
        });
        call("Salesforce/updateSalesforce", false, q -> {
            JsonObject v = need("visits", "id", s(q, "id"));
            // The visit comes whole: a field the request leaves out is cleared.
            for (String k : new String[]{"notes", "localCheckin", "checkInLocation", "localCheckout", "checkOutLocation", "signatureName", "signatureStream", "signatureLog"})
                if (q.has(k)) v.add(k, q.get(k)); else v.remove(k);
            JsonObject rem = q.getAsJsonObject("reminder"), poi = need("pois", "code", s(v, "poiCode"));
            if (rem == null) poi.remove("reminder");
            else {
                if (!poi.has("reminder")) poi.add("reminder", obj("id", id(), "creationDate", stamp()));
                set(poi.getAsJsonObject("reminder"), rem, "notes", "isComplete");
                poi.getAsJsonObject("reminder").addProperty("modificationDate", stamp());
            }
            return visitOut(v);
        });
        call("Salesforce/insertAttachment", false, q -> {
            person(q);
            attachments("attachments", "visits", "salesforceID", q);
            return new JsonObject();
        });
        call("Salesforce/getAttachments", true, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : rows("attachments")) if (same(a, q, "salesforceID")) out.add(attachOut(a, false, false));
            return out;
        });
        call("Salesforce/getAttachmentStream", false, q -> attachOut(need("attachments", "attachID", s(q, "attachID")), true, false));
        call("Salesforce/DeleteAttachment", false, q -> {
            remove("attachments", "attachID", s(q, "attachID"));
            return new JsonObject();
        });
        call("Salesforce/GetSalesforceRoutes", true, q -> {
            JsonObject p = person(q);
            String from = tz(q, "periodFrom").substring(0, 10) + "T00:00:00", to = tz(q, "periodTo");
            JsonArray out = new JsonArray();
            for (JsonObject r : rows("routes"))
                if (same(r, p, "clientCode") && between(s(r, "day"), from, to) && (!b(q, "onlyAvailable") || s(r, "assignedToCode") == null)) out.add(routeOut(r));
            return out;
        });
        call("Salesforce/AssignRoute", true, q -> {
            JsonObject p = person(q), route = route(p, q);
            String me = s(p, "personCode"), holder = s(route, "assignedToCode");
            if (s(q, "assignToCode") == null) {
                if (!me.equals(holder)) throw new Fail(409, "The route is not assigned to you");
                route.remove("assignedToCode");
                route.remove("plate");
                return new JsonArray();
            }
            if (holder != null && !holder.equals(s(q, "assignToCode"))) throw new Fail(409, "The route is already assigned to " + s(routeOut(route), "assignedToName"));
            plateFree(p, route, s(q, "plate"));
            for (JsonObject r : rows("routes"))
                if (r != route && same(r, route, "day") && s(q, "assignToCode").equals(s(r, "assignedToCode"))) {
                    r.remove("assignedToCode");
                    r.remove("plate");
                }
            route.addProperty("assignedToCode", s(q, "assignToCode"));
            route.addProperty("plate", s(q, "plate"));
            return new JsonArray();
        });
        call("Salesforce/ChangePlate", true, q -> {
            JsonObject p = person(q), route = route(p, q);
            if (!s(p, "personCode").equals(s(route, "assignedToCode"))) throw new Fail(409, "The route is not assigned to you");
            plateFree(p, route, s(q, "plate"));
            route.addProperty("plate", s(q, "plate"));
            return new JsonArray();
        });

        call("Device/getAttachments", true, q -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : rows("vehicleAttachments"))
                if (same(a, q, "plate") && same(a, q, "type") && (s(q, "id") == null || s(q, "id").equals(s(a, "vehicleID")))) out.add(attachOut(a, false, true));
            return out;
        });
        call("Device/getAttachmentStream", false, q -> attachOut(need("vehicleAttachments", "attachID", s(q, "attachID")), true, true));
        call("Device/DeleteAttachment", false, q -> {
            remove("vehicleAttachments", "attachID", s(q, "attachID"));
            return new JsonObject();
        });
        call("Device/insertAttachment", false, q -> {
            person(q);
            attachments("vehicleAttachments", "reservations", "vehicleID", q);
            return new JsonObject();
        });

        call("PushNotification/getPushNotifications", true, q -> {
            JsonObject p = person(q);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject n : rows("notifications"))
                if (same(n, p, "personCode") && (i(q, "target") == 0 || i(n, "target") == i(q, "target"))) mine.add(n);
            mine.sort((a, b2) -> s(b2, "lastSent").compareTo(s(a, "lastSent")));
            JsonArray out = new JsonArray();
            for (JsonObject n : mine) out.add(copy(n, "personCode"));
            if (b(q, "updateShownFlag")) for (JsonObject n : mine) if (n.has("seen")) n.addProperty("seen", true);
            return out;
        });
        call("Device/SendCarSharingHistoryData", false, q -> {
            JsonArray accepted = new JsonArray();
            for (JsonObject e : rows(q, "listOfHistoryEvents")) {
                JsonObject r = row("reservations", "id", s(e, "idCarSharing"));
                if (r == null || !same(r, e, "personCode") || !same(r, e, "plate")) continue;
                if (row("carSharingEvents", "originCode", s(e, "originCode")) == null) {
                    db.getAsJsonArray("carSharingEvents").add(e);
                    if (i(e, "eventValue") == 3) { // the reservation ends: no longer handed out at login
                        r.addProperty("dateTo", A2.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(s(e, "unixTimeStamp"))), ZoneId.systemDefault())));
                        r.addProperty("ended", true);
                    }
                }
                accepted.add(s(e, "originCode"));
            }
            return accepted;
        });
    }

    /** initBeacons names and places the beacons; resetBeacons clears their name and position. */
    static JsonElement beacons(JsonObject q, boolean reset) {
        for (JsonObject in : rows(q, "beacons")) {
            JsonObject bc = need("beacons", "id", s(in, "id"));
            if (!same(bc, q, "clientCode")) throw new Fail(404, "beacons " + s(in, "id") + " not found");
            double lat = d(in, "latitude", "lat"), lon = d(in, "longitude", "lon", "lng");
            boolean placed = !reset && (lat != 0 || lon != 0);
            bc.addProperty("name", reset ? "" : orEmpty(s(in, "name")));
            bc.addProperty("hasPosition", placed);
            for (String k : new String[]{"address", "latitude", "longitude", "localDate"}) bc.remove(k);
            if (placed) {
                bc.add("address", orNull(s(in, "address")));
                bc.addProperty("latitude", lat);
                bc.addProperty("longitude", lon);
                bc.addProperty("localDate", stamp());
            }
        }
        return new JsonObject();
    }

    /** Runs /api/<Controller>/<action>[/<arg>]. */
    static JsonElement call(String path, String body) {
        String[] seg = path.substring("/api/".length()).split("/");
        String name = seg.length < 2 ? "" : (seg[0] + "/" + seg[1]).toLowerCase();
        Call c = CALLS.get(name);
        try {
            if (c == null) throw new Fail(404, "No such call: " + path);
            JsonObject q = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (seg.length > 2) q.addProperty("_arg", seg[2]);
            return c.run(q);
        } catch (Fail f) {
            f.text = ARRAY_ONLY.contains(name);
            throw f;
        } catch (RuntimeException e) {
            Fail f = new Fail(400, "Bad request: " + e);
            f.text = ARRAY_ONLY.contains(name);
            throw f;
        }
    }
}
