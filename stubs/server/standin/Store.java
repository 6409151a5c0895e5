/*
 * Stand-in for the app's back-end server, which is not available here: the in-memory state
 * (seed data, accounts, tokens, game aggregates) and the user object the app's Profile parses.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    static final long MINUTE = 60_000L;
    static final long DAY = 86_400_000L;
    /** Net-score threshold per level (index 0 = level 1) for game ids 1..6, as in GameType. */
    static final int[][] THRESHOLDS = {{}, {0, 10, 15, 22, 35}, {0, 15, 20, 20, 35}, {4, 10, 12, 12, 14},
            {0, 13, 15, 22, 35}, {4, 12, 16, 20, 35}, {4, 6, 10, 15, 20}};
    /** Category per game id: 0 mental (1 and 6), 1 verbal (2 and 5), 2 math (3 and 4). */
    static final int[] CATEGORY = {-1, 0, 1, 2, 2, 1, 0};

    static final class Company {
        int id, employees;
        String name, logo, site, about, li, insta, twitter;
        boolean trial, active;
        JSONArray benefits;
        List<String> photos = new ArrayList<>();
    }

    static final class Job {
        int id, companyId, aoi;
        String title, city, url, summary;
        boolean remote, scraped, active, inApp;
        Integer salaryMin, salaryMax;
        long postedAt;
    }

    static final class Recruiter {
        int id, companyId;
        String firstName, lastName, applyReply;
        JSONArray script;
    }

    static final class Msg {
        long at;
        boolean player;
        String text;
        int type = 1;
        Integer jobId;
        JSONObject salary;
        JSONArray highlights;
    }

    static final class Conversation {
        Recruiter recruiter;
        List<Msg> messages = new ArrayList<>();
        boolean read;
    }

    static final class User {
        int id;
        String email, passwordHash, salt, name = "", lastName, address, state, country, zip, deviceToken;
        double lat, lng;
        Integer experience;
        int allowApns = 1, jobAlerts = 1, newsletter = 1, remote, relocate, searchable = 1, pushGeneral = 1,
                pushMessages = 1, emailMessages = 1, showJfi = 1;
        boolean profileComplete = true;
        long createdAt;
        List<Integer> aois = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        Map<Integer, Integer> cultures = new LinkedHashMap<>();
        // games
        int totalGames;
        int[] maxLevel = new int[7];
        int[] bestPoints = new int[7];
        Set<String> gameKeys = new HashSet<>();
        // personality
        Integer sessionId;
        Map<Integer, String> answers = new HashMap<>();
        // jobs
        JSONObject application;
        Map<Integer, Long> applied = new LinkedHashMap<>(), favorites = new LinkedHashMap<>(), clicks = new HashMap<>();
        Set<Integer> viewed = new HashSet<>();
        List<Integer> emailed = new ArrayList<>();
        String resumeName;
        byte[] resume;
        Map<Integer, Conversation> threads = new LinkedHashMap<>();
    }

    private static final class Token {
        final User user;
        final long expires;

        Token(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final Map<Integer, String> areas = new LinkedHashMap<>();
    final Map<String, String> cityNames = new LinkedHashMap<>();
    final Map<String, double[]> cityCoords = new HashMap<>();
    final Map<Integer, String> cultures = new LinkedHashMap<>();
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<Integer, Job> jobs = new LinkedHashMap<>();
    final Map<Integer, Recruiter> recruiters = new LinkedHashMap<>();
    final Personality personality;

    final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long tokenTtl = Long.getLong("standin.tokenTtlSeconds", 86_400L) * 1000L;
    private int nextUserId = 1;

    Store(String seedPath) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        JSONArray a = seed.getJSONArray("areas_of_interest");
        for (int i = 0; i < a.length(); i++) areas.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).getString("name"));
        a = seed.getJSONArray("cities");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            cityNames.put(c.getString("key"), c.getString("name"));
            cityCoords.put(c.getString("key"), new double[]{c.getDouble("lat"), c.getDouble("lng")});
        }
        a = seed.getJSONArray("cultures");
        for (int i = 0; i < a.length(); i++) cultures.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).getString("name"));
        a = seed.getJSONArray("companies");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            Company company = new Company();
            company.id = c.getInt("id");
            company.name = c.getString("name");
            company.logo = c.getString("logo");
            company.site = c.getString("site");
            company.about = c.getString("about");
            company.employees = c.getInt("employee_count");
            company.trial = c.getBoolean("is_trial");
            company.active = c.getBoolean("active");
            company.li = str(c, "li_link");
            company.insta = str(c, "insta_link");
            company.twitter = str(c, "twitter_link");
            company.benefits = c.getJSONArray("benefits");
            JSONArray photos = c.getJSONArray("photos");
            for (int p = 0; p < photos.length(); p++) company.photos.add(photos.getString(p));
            companies.put(company.id, company);
            JSONArray js = c.getJSONArray("jobs");
            for (int j = 0; j < js.length(); j++) {
                JSONObject o = js.getJSONObject(j);
                Job job = new Job();
                job.id = o.getInt("id");
                job.companyId = company.id;
                job.title = o.getString("title");
                job.city = o.getString("city");
                job.remote = o.getBoolean("remote");
                job.postedAt = now - o.getInt("days_ago") * DAY;
                JSONArray salary = o.optJSONArray("salary");
                if (salary != null) {
                    job.salaryMin = salary.getInt(0);
                    job.salaryMax = salary.getInt(1);
                }
                String apply = o.getString("apply");
                job.inApp = apply.equals("app");
                job.url = job.inApp ? "" : apply;
                job.scraped = o.getBoolean("scraped");
                job.active = o.getBoolean("active");
                job.aoi = o.getInt("aoi");
                job.summary = o.getString("summary");
                jobs.put(job.id, job);
            }
        }
        a = seed.getJSONArray("recruiters");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Recruiter r = new Recruiter();
            r.id = o.getInt("id");
            r.companyId = o.getInt("company_id");
            r.firstName = o.getString("f_name");
            r.lastName = o.getString("l_name");
            r.applyReply = o.getString("apply_reply");
            r.script = o.getJSONArray("script");
            recruiters.put(r.id, r);
        }
        personality = new Personality(seed.getJSONObject("personality"));
    }

    // ---------------------------------------------------------------- accounts and tokens

    User findByEmail(String email) {
        return email == null ? null : byEmail.get(email.trim().toLowerCase(Locale.US));
    }

    User createUser(String email, String password) throws Exception {
        User u = new User();
        u.id = nextUserId++;
        u.email = email.trim();
        u.createdAt = System.currentTimeMillis();
        setPassword(u, password);
        users.put(u.id, u);
        byEmail.put(u.email.toLowerCase(Locale.US), u);
        for (Recruiter r : recruiters.values()) {
            Conversation t = new Conversation();
            t.recruiter = r;
            for (int i = 0; i < r.script.length(); i++) {
                JSONObject s = r.script.getJSONObject(i);
                Msg m = new Msg();
                m.at = u.createdAt - s.getInt("minutes_ago") * MINUTE;
                m.type = s.getInt("type");
                m.text = s.getString("msg");
                m.jobId = s.has("job_id") ? s.getInt("job_id") : null;
                m.salary = s.optJSONObject("salary");
                m.highlights = s.optJSONArray("highlights");
                t.messages.add(m);
            }
            u.threads.put(r.id, t);
        }
        return u;
    }

    boolean changeEmail(User u, String email) {
        User other = findByEmail(email);
        if (other != null && other != u) return false;
        byEmail.remove(u.email.toLowerCase(Locale.US));
        u.email = email.trim();
        byEmail.put(u.email.toLowerCase(Locale.US), u);
        return true;
    }

    void setPassword(User u, String password) throws Exception {
        u.salt = randomHex(8);
        u.passwordHash = hash(u.salt + ":" + password);
    }

    boolean checkPassword(User u, String password) throws Exception {
        return password != null && hash(u.salt + ":" + password).equals(u.passwordHash);
    }

    /** {"access_token", "refresh_token"} for a new session of the user. */
    JSONObject issueTokens(User u) throws Exception {
        String access = "at_" + randomHex(20), refresh = "rt_" + randomHex(20);
        accessTokens.put(access, new Token(u, System.currentTimeMillis() + tokenTtl));
        refreshTokens.put(refresh, u);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    /** The user of a live access token, or null. */
    User userForToken(String token) {
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null) return null;
        if (t.expires < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return t.user;
    }

    /** Rotates a refresh token: the old one is spent. Null when unknown. */
    JSONObject refresh(String refreshToken) throws Exception {
        User u = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        return u == null ? null : issueTokens(u);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- profile updates

    /**
     * Applies whatever profile keys the body holds (sign-up, social completion, settings, AOIs,
     * JFI flag, device token). Flags may come as booleans, numbers or "0"/"1" strings.
     * Returns an error text, or null.
     */
    String applyProfile(User u, JSONObject b) throws Exception {
        if (b.has("email") && str(b, "email") != null && !str(b, "email").trim().isEmpty()
                && !str(b, "email").trim().equalsIgnoreCase(u.email)) {
            if (!changeEmail(u, str(b, "email"))) return "The email has already been taken.";
        }
        if (str(b, "name") != null) u.name = str(b, "name");
        if (b.has("last_name")) u.lastName = str(b, "last_name");
        if (b.has("zip_code")) u.zip = str(b, "zip_code");
        if (b.has("address")) u.address = str(b, "address");
        if (b.has("state")) u.state = str(b, "state");
        if (b.has("country")) u.country = str(b, "country");
        if (num(b.opt("lat")) != null) u.lat = num(b.opt("lat"));
        if (num(b.opt("lng")) != null) u.lng = num(b.opt("lng"));
        Double level = num(b.opt("work_experience_level"));
        if (level != null) u.experience = Math.max(1, Math.min(3, level.intValue()));
        if (flag(b.opt("relocate")) != null) u.relocate = flag(b.opt("relocate"));
        if (flag(b.opt("is_work_remotely")) != null) u.remote = flag(b.opt("is_work_remotely"));
        if (flag(b.opt("newsletter_flag")) != null) u.newsletter = flag(b.opt("newsletter_flag"));
        if (flag(b.opt("allow_apns")) != null) u.allowApns = flag(b.opt("allow_apns"));
        if (flag(b.opt("job_alerts_flag")) != null) u.jobAlerts = flag(b.opt("job_alerts_flag"));
        if (flag(b.opt("is_job_searchable")) != null) u.searchable = flag(b.opt("is_job_searchable"));
        if (flag(b.opt("is_push_general")) != null) u.pushGeneral = flag(b.opt("is_push_general"));
        if (flag(b.opt("is_push_new_messages")) != null) u.pushMessages = flag(b.opt("is_push_new_messages"));
        if (flag(b.opt("is_email_new_messages")) != null) u.emailMessages = flag(b.opt("is_email_new_messages"));
        if (flag(b.opt("is_show_employers_jfi")) != null) u.showJfi = flag(b.opt("is_show_employers_jfi"));
        if (str(b, "device_token") != null) u.deviceToken = str(b, "device_token");
        if (b.has("sources")) {
            u.sources.clear();
            for (Object o : list(b.opt("sources"))) {
                String s = o instanceof JSONObject ? str((JSONObject) o, "name") : (o == null ? null : o.toString());
                if (s != null && (s.equals("JOB_SEARCH") || s.equals("TEST_PREP")) && !u.sources.contains(s)) u.sources.add(s);
            }
        }
        if (b.has("areas_of_interest")) {
            u.aois.clear();
            for (Object o : list(b.opt("areas_of_interest"))) {
                Double id = o instanceof JSONObject ? num(((JSONObject) o).opt("id")) : num(o);
                if (id != null && areas.containsKey(id.intValue()) && !u.aois.contains(id.intValue())) u.aois.add(id.intValue());
            }
        }
        return null;
    }

    /** The user's home coordinates: the stored lat/lng, else the seed city named by the address. */
    double[] home(User u) {
        if (u.lat != 0 || u.lng != 0) return new double[]{u.lat, u.lng};
        if (u.address != null) {
            for (Map.Entry<String, String> e : cityNames.entrySet()) {
                String city = e.getValue().substring(0, e.getValue().indexOf(','));
                if (city.equalsIgnoreCase(u.address.trim())) return cityCoords.get(e.getKey());
            }
        }
        return null;
    }

    /** The user object, with every key Profile reads (ints for flags and scores). */
    JSONObject userJson(User u) throws Exception {
        int[] cat = categoryScores(u);
        JSONArray aoi = new JSONArray();
        for (int id : u.aois) aoi.put(new JSONObject().put("id", id).put("name", areas.get(id)));
        JSONArray sources = new JSONArray();
        for (String s : u.sources) sources.put(new JSONObject().put("name", s));
        double stars = stars(u);
        return new JSONObject()
                .put("id", u.id)
                .put("email", u.email)
                .put("name", u.name)
                .put("last_name", nul(u.lastName))
                .put("allow_apns", u.allowApns)
                .put("job_alerts_flag", u.jobAlerts)
                .put("newsletter_flag", u.newsletter)
                .put("total_games", u.totalGames)
                .put("is_work_remotely", u.remote)
                .put("relocate", u.relocate)
                .put("stars", stars == Math.floor(stars) ? (Object) (int) stars : (Object) stars)
                .put("ability_score", (int) Math.round((cat[0] + cat[1] + cat[2]) / 3.0))
                .put("areas_of_interest", aoi)
                .put("mental_score", cat[0])
                .put("verbal_score", cat[1])
                .put("math_score", cat[2])
                .put("is_job_searchable", u.searchable)
                .put("is_push_general", u.pushGeneral)
                .put("is_push_new_messages", u.pushMessages)
                .put("is_email_new_messages", u.emailMessages)
                .put("referral_code", referralCode(u))
                .put("is_show_employers_jfi", u.showJfi)
                .put("work_experience_level", nul(u.experience))
                .put("address", nul(u.address))
                .put("state", nul(u.state))
                .put("country", nul(u.country))
                .put("zip_code", nul(u.zip))
                .put("lat", u.lat)
                .put("lng", u.lng)
                .put("apns_token", nul(u.deviceToken))
                .put("cultures", userCultures(u))
                .put("sources", sources)
                .put("created_at", gmt(u.createdAt));
    }

    private static Object referralCode(User u) {
        String letters = u.name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        if (letters.isEmpty()) return JSONObject.NULL;
        return letters.substring(0, Math.min(3, letters.length())) + (1000 + u.id);
    }

    /** The ranked cultures ({id, name, pivot.ranking}), top first. */
    JSONArray userCultures(User u) throws Exception {
        JSONArray out = new JSONArray();
        for (int wanted : new int[]{1, -1}) {
            for (Map.Entry<Integer, Integer> e : u.cultures.entrySet()) {
                if (e.getValue() != wanted) continue;
                out.put(new JSONObject().put("id", e.getKey()).put("name", cultures.get(e.getKey()))
                        .put("pivot", new JSONObject().put("ranking", e.getValue())));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- games

    /**
     * Stores the rows of a bulk upload ({"identifier", "game_data": {"games": [...]}} entries),
     * once per identifier and row, and updates the aggregates. Returns the number of new rows.
     */
    int addGames(User u, JSONArray data) throws Exception {
        int added = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            if (entry == null) continue;
            String identifier = String.valueOf(entry.opt("identifier"));
            JSONObject gameData = entry.optJSONObject("game_data");
            JSONArray games = gameData == null ? null : gameData.optJSONArray("games");
            if (games == null) continue;
            for (int g = 0; g < games.length(); g++) {
                JSONObject row = games.optJSONObject(g);
                if (row == null || !u.gameKeys.add(identifier + "#" + g)) continue;
                Double gameId = num(row.opt("game_id")), level = num(row.opt("level"));
                Double score = num(row.opt("score")), net = num(row.opt("net_score"));
                if (gameId == null || gameId < 1 || gameId > 6 || level == null || level < 1 || level > 5) continue;
                int game = gameId.intValue(), lvl = level.intValue();
                int netScore = net == null ? 0 : Math.max(0, net.intValue());
                u.totalGames++;
                added++;
                if (lvl == u.maxLevel[game] + 1 && netScore >= THRESHOLDS[game][lvl - 1]) u.maxLevel[game] = lvl;
                // Points 0..100: the chart score (0..1000) weighted by the level played, so that a
                // perfect level 5 gives 100 and a perfect level 1 gives 60.
                int s = score == null ? 0 : Math.max(0, Math.min(1000, score.intValue()));
                u.bestPoints[game] = Math.max(u.bestPoints[game], (int) Math.round(s * (5 + lvl) / 100.0));
            }
        }
        return added;
    }

    /** Mental, verbal and math scores: the best points of the two games in each category. */
    static int[] categoryScores(User u) {
        int[] cat = new int[3];
        for (int g = 1; g <= 6; g++) cat[CATEGORY[g]] = Math.max(cat[CATEGORY[g]], u.bestPoints[g]);
        return cat;
    }

    /** floor(2*S/3)/2 where S sums the best passed level of each category (0..5 in halves). */
    static double stars(User u) {
        int[] best = new int[3];
        for (int g = 1; g <= 6; g++) best[CATEGORY[g]] = Math.max(best[CATEGORY[g]], u.maxLevel[g]);
        int s = best[0] + best[1] + best[2];
        return Math.min(5.0, Math.floor(2.0 * s / 3.0) / 2.0);
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A string value, or null when absent or JSON null. */
    static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    static Object nul(Object v) {
        return v == null ? JSONObject.NULL : v;
    }

    /** A number from a JSON number or numeric string, else null. */
    static Double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** 1/0 from a boolean, number or "true"/"false"/"1"/"0" string, else null. */
    static Integer flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0 ? 1 : 0;
        if (v instanceof String) {
            String s = ((String) v).trim().toLowerCase(Locale.US);
            if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return 1;
            if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off") || s.isEmpty()) return 0;
        }
        return null;
    }

    /** The items of a JSON array, of a string holding one, or of a comma-separated string. */
    static List<Object> list(Object v) throws Exception {
        List<Object> out = new ArrayList<>();
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.startsWith("[")) {
                v = new JSONArray(s);
            } else {
                for (String part : s.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
                return out;
            }
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) out.add(a.opt(i));
        }
        return out;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /** "yyyy-MM-dd HH:mm:ss" in GMT, the app's server time format. */
    static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
