/*
 * Each request goes through handle, which gathers the query's and body's parameters, serves the
 * colour-image and resize paths outside any lock, and runs every other path through route while
 * holding the server's lock, so requests that touch the shared maps and counters run one at a
 * time, as the synchronized getters do. Route lets the three registration paths through without a
 * token, finds the user by token for the rest, and for group paths also checks membership. Events
 * reach users by tell, which stamps each copy with a rising sequence id that /message/receive
 * filters on. A thrown Fail becomes its status and marker; a byte array goes out as PNG, a string
 * as text, and anything else as JSON.
 */
package stubserver;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend (the API host, the profile-picture host and the image-resize
 * host), which can't be had here. It keeps users, codes, tokens, names, pictures, groups and
 * inboxes in memory while it runs, on a loopback port. The SMS, call and WhatsApp gateways are
 * not rebuilt: a verification code is "delivered" by printing it to this server's log. Image
 * search stands in for a web image search: each word of the text gets one picture of a single
 * colour computed from the word, made and served here.
 *
 * Run (README): mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubserver.PextServer [-Dexec.args=PORT], 8080 by default; the app is pointed at
 * it by the system property pext.server=http://127.0.0.1:8080.
 */
public class PextServer {
    /** Registrations, resends and failed checks allowed for one number before it is refused. */
    private static final int MAX_ATTEMPTS = 10;
    /** Results in /get-pics/light, the head of the /get-pics list. */
    private static final int LIGHT_RESULTS = 3;

    private static final PhoneNumberUtil PHONE = PhoneNumberUtil.getInstance();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    /** Verified users and the tokens they were given, keyed by the full number's digits. */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** Pending codes and attempt counts, keyed like users. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> attempts = new HashMap<>();
    private final Map<Long, Group> groups = new HashMap<>();
    private long lastGroupId;
    private long lastSequenceId;
    /** The "numbers" of the last /get-registered-contacts, as sent. */
    private String lastContactNumbers;

    private static class User {
        String countryCode;
        String nationalNumber;
        String token;
        String name = "";
        int ppid;
        byte[] picture;
        String registrationId;
        List<Map<String, Object>> inbox = new ArrayList<>();

        String num() {
            return countryCode + "-" + nationalNumber;
        }

        Map<String, Object> contact() {
            Map<String, Object> contact = new LinkedHashMap<>();
            contact.put("name", name);
            contact.put("num", num());
            contact.put("ppid", ppid);
            return contact;
        }
    }

    private static class Group {
        long id;
        String name;
        int ppid;
        byte[] picture;
        Set<User> members = new LinkedHashSet<>();

        Map<String, Object> json() {
            List<String> nums = new ArrayList<>();
            for (User member : members)
                nums.add(member.num());
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("id", id);
            group.put("ppid", ppid);
            group.put("name", name);
            group.put("users", nums);
            return group;
        }
    }

    /** A refused request: its status and the marker the client looks for in the body. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String marker) {
            super(marker);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        PextServer server = new PextServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Pext stand-in server on http://127.0.0.1:" + server.port());
    }

    /** Starts serving on 127.0.0.1 at port, or at a free port when port is 0. */
    public PextServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** The code last made for a number, as the registration sent it; null if none is pending. */
    public synchronized String codeFor(String countryCode, String phone) {
        try {
            return codes.get(key(number(countryCode, phone)));
        } catch (Fail f) {
            return null;
        }
    }

    /** The numbers the last contacts check asked about, "cc-nn,cc-nn,…"; null before any. */
    public synchronized String lastContactNumbers() {
        return lastContactNumbers;
    }

    /** The push registration id the user of a number last sent; null if none. */
    public synchronized String registrationIdFor(String countryCode, String phone) {
        try {
            User user = users.get(key(number(countryCode, phone)));
            return user == null ? null : user.registrationId;
        } catch (Fail f) {
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object reply;
        try {
            Map<String, String> params = params(ex);
            // The image paths touch no state, and the resize may fetch from this very server.
            if (path.startsWith("/img/"))
                reply = colourImage(path);
            else if (path.equals("/1/display/resize"))
                reply = resize(ex.getRequestURI().getRawQuery());
            else
                synchronized (this) {
                    reply = route(path, params, "http://" + ex.getRequestHeaders().getFirst("Host"));
                }
        } catch (Fail f) {
            send(ex, f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        } catch (IllegalArgumentException e) {
            // Numbers or ids that don't parse.
            send(ex, 400, "text/plain; charset=utf-8", "BAD_REQUEST".getBytes(StandardCharsets.UTF_8));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "SERVER_ERROR".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply instanceof byte[])
            send(ex, 200, "image/png", (byte[]) reply);
        else if (reply instanceof String)
            send(ex, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "application/json; charset=utf-8", JSONObject.wrap(reply).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String path, Map<String, String> p, String base) throws Fail {
        switch (path) {
            case "/user/register": return register(p);
            case "/user/resend-verification": return resend(p);
            case "/user/verify": return verify(p);
        }
        User user = tokens.get(p.get("token"));
        if (user == null)
            throw new Fail(404, "USER_DOESNT_EXIST");
        switch (path) {
            case "/user/add/name":
                user.name = need(p, "name");
                return "OK";
            case "/user/add/profilepic":
                user.picture = picture(p);
                return Integer.toString(++user.ppid);
            case "/user/add/gcmregistrationid":
                user.registrationId = need(p, "id");
                return new LinkedHashMap<String, Object>();
            case "/user/get/profilepic": {
                User owner = users.get(need(p, "country_code") + need(p, "phone"));
                if (owner == null || owner.picture == null)
                    throw new Fail(404, "NO_PICTURE");
                return owner.picture;
            }
            case "/get-registered-contacts": return registeredContacts(user, p);
            case "/message/send": return sendMessage(user, p);
            case "/message/receive": return receive(user, p);
            case "/get-pics": return pictures(need(p, "message"), base, Integer.MAX_VALUE);
            case "/get-pics/light": return pictures(need(p, "message"), base, LIGHT_RESULTS);
            case "/group/create": return createGroup(user, p);
        }
        if (!path.startsWith("/group/"))
            throw new Fail(404, "NOT_FOUND");
        Group group = groups.get(Long.valueOf(need(p, "id")));
        if (group == null || !group.members.contains(user))
            throw new Fail(404, "GROUP_DOESNT_EXIST");
        switch (path) {
            case "/group/name/update":
                group.name = need(p, "name");
                tell(group.members, user, operation("GROUP_NEW_NAME", group, user, null));
                return "OK";
            case "/group/add/profilepic":
                group.picture = picture(p);
                group.ppid++;
                tell(group.members, user, operation("GROUP_NEW_PROFILE_PIC", group, user, null));
                return Integer.toString(group.ppid);
            case "/group/get/profilepic":
                if (group.picture == null)
                    throw new Fail(404, "NO_PICTURE");
                return group.picture;
            case "/group/user/add": {
                List<User> added = usersFor(need(p, "users"));
                added.removeAll(group.members);
                Set<User> others = new LinkedHashSet<>(group.members);
                group.members.addAll(added);
                tell(added, user, operation("GROUP_ADDED_YOU", group, user, names(added)));
                tell(others, user, operation("GROUP_ADDED_USERS", group, user, names(added)));
                return "OK";
            }
            case "/group/user/remove": {
                List<User> removed = usersFor(need(p, "users"));
                removed.retainAll(group.members);
                Set<User> before = new LinkedHashSet<>(group.members);
                group.members.removeAll(removed);
                tell(before, user, operation("GROUP_REMOVED", group, user, names(removed)));
                return "OK";
            }
        }
        throw new Fail(404, "NOT_FOUND");
    }

    /* Registration */

    private Object register(Map<String, String> p) throws Fail {
        Phonenumber.PhoneNumber number = number(need(p, "country_code"), need(p, "phone"));
        String key = key(number);
        if (attempt(key))
            throw new Fail(403, "USER_RELEGATED");
        codes.put(key, String.format("%04d", random.nextInt(10000)));
        return deliverCode(number, "sms");
    }

    private Object resend(Map<String, String> p) throws Fail {
        Phonenumber.PhoneNumber number = number(need(p, "country_code"), need(p, "phone"));
        if (!codes.containsKey(key(number)))
            throw new Fail(404, "USER_DOESNT_EXIST");
        if (attempt(key(number)))
            throw new Fail(403, "TOO_MANY_RETRIES");
        String method = need(p, "method");
        return deliverCode(number, Arrays.asList("sms", "call", "whatsapp").contains(method) ? method : "error");
    }

    private Object verify(Map<String, String> p) throws Fail {
        Phonenumber.PhoneNumber number = number(need(p, "country_code"), need(p, "phone"));
        String key = key(number);
        String code = codes.get(key);
        if (code == null || !code.equals(p.get("verification_code"))) {
            // Each wrong code counts, so the 10000 codes can't all be tried.
            if (code != null && attempt(key))
                codes.remove(key);
            throw new Fail(403, "VERIFICATION_FAILED");
        }
        codes.remove(key);
        attempts.remove(key);
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.countryCode = Integer.toString(number.getCountryCode());
            user.nationalNumber = Long.toString(number.getNationalNumber());
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            user.token = new BigInteger(1, bytes).toString(16);
            users.put(key, user);
            tokens.put(user.token, user);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("token", user.token);
        reply.put("e164", "+" + key);
        return reply;
    }

    /** Counts one more attempt for the number and tells whether it is now past the limit. */
    private boolean attempt(String key) {
        return attempts.merge(key, 1, Integer::sum) > MAX_ATTEMPTS;
    }

    /** "Delivers" the pending code by printing it, and answers as the verification screen reads it. */
    private Object deliverCode(Phonenumber.PhoneNumber number, String method) {
        if (!method.equals("error"))
            System.out.println("[pext-server] code " + codes.get(key(number)) + " for +" + key(number) + " by " + method);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("display_number", PHONE.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        reply.put("timeout", 60);
        reply.put("resend_options", Arrays.asList("sms", "call", "whatsapp"));
        reply.put("current_method", method);
        return reply;
    }

    /** Parses a number as typed (digits in the country's national form) and checks it. */
    private static Phonenumber.PhoneNumber number(String countryCode, String phone) throws Fail {
        String region;
        try {
            region = PHONE.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        } catch (NumberFormatException e) {
            region = "ZZ";
        }
        if (region.equals("ZZ"))
            throw new Fail(400, "INVALID_PHONE_NUMBER_COUNTRY_CODE");
        try {
            Phonenumber.PhoneNumber number = PHONE.parse(phone, region);
            if (PHONE.isValidNumber(number) && number.getCountryCode() == Integer.parseInt(countryCode))
                return number;
        } catch (NumberParseException e) {
            // refused below
        }
        throw new Fail(400, "INVALID_PHONE_NUMBER");
    }

    private static String key(Phonenumber.PhoneNumber number) {
        return number.getCountryCode() + Long.toString(number.getNationalNumber());
    }

    /* Contacts and messages */

    private Object registeredContacts(User user, Map<String, String> p) throws Fail {
        List<Object> contacts = new ArrayList<>();
        lastContactNumbers = need(p, "numbers");
        for (User contact : usersFor(lastContactNumbers))
            contacts.add(contact.contact());
        List<Object> memberOf = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.contains(user))
                memberOf.add(group.json());
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("contacts", contacts);
        reply.put("groups", memberOf);
        return reply;
    }

    private Object sendMessage(User user, Map<String, String> p) throws Fail {
        JSONObject message;
        try {
            message = new JSONObject(need(p, "message"));
        } catch (JSONException e) {
            throw new Fail(400, "INVALID_MESSAGE");
        }
        Set<User> to = new LinkedHashSet<>();
        if (p.containsKey("group_id")) {
            Group group = groups.get(Long.valueOf(p.get("group_id")));
            if (group == null || !group.members.contains(user))
                throw new Fail(404, "GROUP_DOESNT_EXIST");
            to.addAll(group.members);
        } else {
            User recipient = users.get(need(p, "country_code") + need(p, "phone"));
            if (recipient == null)
                throw new Fail(404, "USER_DOESNT_EXIST");
            to.add(recipient);
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, message.opt(key));
        }
        copy.put("from_phone", user.nationalNumber);
        copy.put("from_country_code", user.countryCode);
        if (!(copy.get("date") instanceof Number) || ((Number) copy.get("date")).doubleValue() == 0)
            copy.put("date", now());
        tell(to, user, copy);
        return "OK";
    }

    private Object receive(User user, Map<String, String> p) {
        long after;
        try {
            after = Long.parseLong(p.get("sequence_id"));
        } catch (NumberFormatException e) {
            after = 0;
        }
        List<Object> messages = new ArrayList<>();
        for (Map<String, Object> message : user.inbox) {
            if (Long.parseLong((String) message.get("sequence_id")) > after)
                messages.add(message);
        }
        return messages;
    }

    /** Puts a copy of message, with the next sequence id, in the inbox of each of to but actor. */
    private void tell(Iterable<User> to, User actor, Map<String, Object> message) {
        for (User user : to) {
            if (user == actor)
                continue;
            Map<String, Object> copy = new LinkedHashMap<>(message);
            copy.put("sequence_id", Long.toString(++lastSequenceId));
            user.inbox.add(copy);
        }
    }

    /* Groups */

    private Object createGroup(User user, Map<String, String> p) throws Fail {
        Group group = new Group();
        group.id = ++lastGroupId;
        group.name = need(p, "name");
        group.members.add(user);
        group.members.addAll(usersFor(need(p, "users")));
        groups.put(group.id, group);
        tell(group.members, user, operation("GROUP_NEW", group, user, null));
        return group.json();
    }

    /** A group operation as the client's GroupOperation reads it, with the group as it is now. */
    private Map<String, Object> operation(String type, Group group, User actor, List<String> names) {
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("type", type);
        operation.put("date", now());
        operation.put("from_phone", actor.nationalNumber);
        operation.put("from_country_code", actor.countryCode);
        operation.put("group", group.json());
        operation.put("group_id", group.id);
        operation.put("from_user", actor.contact());
        // The client drops an operation other than GROUP_NEW whose users is missing.
        operation.put("users", names != null ? names : new ArrayList<String>());
        return operation;
    }

    /** The registered users among "cc-nn,cc-nn,…". */
    private List<User> usersFor(String numbers) {
        List<User> found = new ArrayList<>();
        for (String num : numbers.split(",")) {
            User user = users.get(num.replace("-", ""));
            if (user != null && !found.contains(user))
                found.add(user);
        }
        return found;
    }

    private static List<String> names(List<User> users) {
        List<String> names = new ArrayList<>();
        for (User user : users)
            names.add(user.name);
        return names;
    }

    private static double now() {
        return System.currentTimeMillis() / 1000;
    }

    /* Images */

    /**
     * One item per distinct word of the text (a hashtag counts as its word), at most limit of
     * them: a picture of one colour, and its size, both computed from the word.
     */
    private static Object pictures(String text, String base, int limit) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
            if (!word.isEmpty() && words.size() < limit)
                words.add(word);
        }
        List<Object> items = new ArrayList<>();
        for (String word : words) {
            Random r = new Random(word.hashCode());
            String colour = String.format("%06x", r.nextInt(0x1000000));
            int width = 320 + r.nextInt(321);
            int height = 240 + r.nextInt(897);
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("thumbnailLink", base + "/img/" + colour + "/" + width / 4 + "x" + height / 4 + ".png");
            image.put("width", width);
            image.put("height", height);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("link", base + "/img/" + colour + "/" + width + "x" + height + ".png");
            item.put("image", image);
            items.add(item);
        }
        return items;
    }

    /** /img/RRGGBB/WxH.png: a picture of that one colour, within 640x1136. */
    private static byte[] colourImage(String path) throws Fail, IOException {
        Matcher m = Pattern.compile("/img/([0-9a-f]{6})/(\\d{1,4})x(\\d{1,4})\\.png").matcher(path);
        if (!m.matches())
            throw new Fail(404, "NOT_FOUND");
        int width = Math.max(1, Math.min(640, Integer.parseInt(m.group(2))));
        int height = Math.max(1, Math.min(1136, Integer.parseInt(m.group(3))));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(Integer.parseInt(m.group(1), 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    /**
     * /1/display/resize?url=…&width=…&height=…: fetches url and scales it down to fit, never up.
     * The client puts url in unencoded, so it runs up to the next known parameter.
     */
    private static byte[] resize(String query) throws Fail, IOException {
        Matcher m = Pattern.compile("(?:^|&)url=(.*?)(?=&(?:key|width|height|grow)=|$)").matcher(query == null ? "" : query);
        String url = !m.find() ? "" : m.group(1).contains("://") ? m.group(1) : URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw new Fail(400, "INVALID_URL");
        Map<String, String> p = form(query);
        BufferedImage source = ImageIO.read(new URL(url));
        if (source == null)
            throw new Fail(404, "NOT_AN_IMAGE");
        double scale = Math.min(1, Math.min(Double.parseDouble(p.getOrDefault("width", "640")) / source.getWidth(),
                Double.parseDouble(p.getOrDefault("height", "1136")) / source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private byte[] picture(Map<String, String> p) throws Fail {
        return need(p, "picture").getBytes(StandardCharsets.ISO_8859_1);
    }

    /* HTTP */

    /**
     * The query's and the body's parameters. Multipart values are kept byte for byte as
     * ISO-8859-1 text (the picture is turned back into bytes); what follows the closing boundary
     * has no part header and is passed over.
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
            String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            Pattern name = Pattern.compile("name=\"([^\"]*)\"");
            for (String part : text.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(end < 0 ? "" : part.substring(0, end));
                if (m.find())
                    p.put(m.group(1), part.substring(end + 4));
            }
        } else {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        return p;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return p;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String need(Map<String, String> p, String name) throws Fail {
        String value = p.get(name);
        if (value == null)
            throw new Fail(400, "MISSING_" + name.toUpperCase(Locale.ROOT));
        return value;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
