/*
 * Stand-in for the back-end's jobs, job applications, inbox updates and recruiter messages:
 * everything is computed per user from the seed and from what the user sent.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Store.Company;
import standin.Store.Conversation;
import standin.Store.Job;
import standin.Store.Msg;
import standin.Store.Recruiter;
import standin.Store.User;

final class Jobs {
    static final int PAGE_SIZE = 15;
    static final double RADIUS_KM = 80.5;
    static final long NEW_FOR = 7 * Store.DAY;

    private final Store store;

    Jobs(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- job JSON

    JSONObject summary(User u, Job j) throws Exception {
        Company c = store.companies.get(j.companyId);
        return new JSONObject()
                .put("job_id", j.id)
                .put("title", j.title)
                .put("location", store.cityNames.get(j.city))
                .put("applied", u.applied.containsKey(j.id))
                .put("is_new", isNew(u, j))
                .put("company_name", c.name)
                .put("company_id", c.id)
                .put("is_scraped", j.scraped)
                .put("is_fav", u.favorites.containsKey(j.id))
                .put("logo_url", c.logo)
                .put("active", j.active && c.active);
    }

    JSONObject job(User u, Job j) throws Exception {
        Company c = store.companies.get(j.companyId);
        String location = store.cityNames.get(j.city);
        StringBuilder d = new StringBuilder("<p>").append(html(j.summary)).append("</p><ul><li>Location: ")
                .append(html(location)).append(j.remote ? " (remote friendly)" : "").append("</li>");
        if (j.salaryMin != null) d.append("<li>Salary: $").append(j.salaryMin).append("k-").append(j.salaryMax).append("k per year</li>");
        d.append("<li>Area: ").append(html(store.areas.get(j.aoi))).append("</li></ul><p>").append(html(c.about)).append("</p>");
        return new JSONObject()
                .put("job_id", j.id)
                .put("title", j.title)
                .put("location", location)
                .put("is_active", j.active && c.active)
                .put("is_flareified", !j.scraped)
                .put("applied", u.applied.containsKey(j.id))
                .put("is_remote", j.remote)
                .put("is_fav", u.favorites.containsKey(j.id))
                .put("description", d.toString())
                .put("url", j.url)
                .put("logo_path", c.logo)
                .put("company_id", c.id)
                .put("company_name", c.name)
                .put("salary_min", Store.nul(j.salaryMin))
                .put("salary_max", Store.nul(j.salaryMax))
                .put("application_type", j.inApp ? 1 : 2)
                .put("is_new", isNew(u, j))
                .put("posted_at", Store.gmt(j.postedAt));
    }

    JSONObject company(User u, Company c) throws Exception {
        JSONArray benefits = new JSONArray(), photos = new JSONArray();
        for (int i = 0; i < c.benefits.length(); i++) {
            JSONObject b = c.benefits.getJSONObject(i);
            benefits.put(new JSONObject().put("name", b.getString("name")).put("key", b.getString("key")));
        }
        for (String p : c.photos) photos.put(new JSONObject().put("company_id", c.id).put("file_path", p));
        boolean favorite = false;
        for (int id : u.favorites.keySet()) favorite |= store.jobs.get(id).companyId == c.id;
        return new JSONObject()
                .put("company_id", c.id)
                .put("is_active", c.active)
                .put("name", c.name)
                .put("is_trial", c.trial)
                .put("is_favorite", favorite)
                .put("logo_path", c.logo)
                .put("employee_count", c.employees)
                .put("site", c.site)
                .put("about", c.about)
                .put("benefits", benefits)
                .put("photos", photos)
                .put("li_link", Store.nul(c.li))
                .put("insta_link", Store.nul(c.insta))
                .put("twitter_link", Store.nul(c.twitter))
                .put("job_count", activeJobCount(c.id));
    }

    /** New: posted in the last week and not yet opened by this user. */
    private static boolean isNew(User u, Job j) {
        return !u.viewed.contains(j.id) && j.postedAt >= System.currentTimeMillis() - NEW_FOR;
    }

    int activeJobCount(int companyId) {
        int n = 0;
        for (Job j : store.jobs.values()) if (j.companyId == companyId && j.active) n++;
        return n;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- search and lists

    /**
     * Params: company_id (alone), job_title (spaces as %20), location (a city key or near_me),
     * lat/lng (take priority over location), is_remote (1 adds remote jobs outside the area),
     * cursor (the offset of the next page). Active jobs only, the user's areas of interest first.
     */
    JSONObject search(User u, JSONObject p) throws Exception {
        Double companyId = Store.num(p.opt("company_id"));
        String title = Store.str(p, "job_title");
        List<String> terms = new ArrayList<>();
        if (title != null) {
            title = title.replace("%20", " ");
            try {
                title = URLDecoder.decode(title, StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException ignored) {
                // Typed text with a stray '%': keep it as it is.
            }
            for (String t : title.toLowerCase(Locale.US).split("\\s+")) if (!t.isEmpty()) terms.add(t);
        }
        Integer remote = Store.flag(p.opt("is_remote"));
        Double lat = Store.num(p.opt("lat")), lng = Store.num(p.opt("lng"));
        String location = Store.str(p, "location");
        double[] center = null;
        if (lat != null && lng != null && (lat != 0 || lng != 0)) center = new double[]{lat, lng};
        else if ("near_me".equals(location)) center = store.home(u);
        else if (location != null) center = store.cityCoords.get(location);

        List<Job> hits = new ArrayList<>();
        for (Job j : store.jobs.values()) {
            if (!j.active || !store.companies.get(j.companyId).active) continue;
            if (companyId != null) {
                if (j.companyId == companyId.intValue()) hits.add(j);
                continue;
            }
            String t = j.title.toLowerCase(Locale.US);
            boolean match = true;
            for (String term : terms) match &= t.contains(term);
            if (!match) continue;
            if (center != null && distanceKm(center, store.cityCoords.get(j.city)) > RADIUS_KM
                    && !(remote != null && remote == 1 && j.remote)) continue;
            hits.add(j);
        }
        hits.sort(Comparator.comparing((Job j) -> !u.aois.contains(j.aoi))
                .thenComparing(j -> -j.postedAt).thenComparing(j -> j.id));
        Double cursor = Store.num(p.opt("cursor"));
        int from = cursor == null ? 0 : Math.max(0, cursor.intValue());
        int to = Math.min(hits.size(), from + PAGE_SIZE);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(summary(u, hits.get(i)));
        return new JSONObject().put("data", data).put("total", hits.size())
                .put("cursor", to < hits.size() ? (Object) String.valueOf(to) : JSONObject.NULL);
    }

    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Summaries of the given jobs, most recent first (inactive ones included). */
    JSONArray list(User u, Map<Integer, Long> ids) throws Exception {
        List<Map.Entry<Integer, Long>> entries = new ArrayList<>(ids.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Long> e : entries) out.put(summary(u, store.jobs.get(e.getKey())));
        return out;
    }

    /** Distinct titles of active jobs with a word starting with the text, alphabetical, at most 8. */
    JSONArray suggestions(String q) {
        TreeSet<String> titles = new TreeSet<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.US);
        if (!needle.isEmpty()) {
            for (Job j : store.jobs.values()) {
                String t = j.title.toLowerCase(Locale.US);
                if (j.active && (t.startsWith(needle) || t.contains(" " + needle))) titles.add(j.title);
            }
        }
        JSONArray out = new JSONArray();
        for (String t : titles) if (out.length() < 8) out.put(t);
        return out;
    }

    // ---------------------------------------------------------------- inbox updates

    /** update = apply | click | favorite | unfavorite. Returns an error text, or null. */
    String update(User u, Job j, String action) {
        long now = System.currentTimeMillis();
        switch (action == null ? "" : action) {
            case "apply":
                if (u.applied.containsKey(j.id)) return null;
                u.applied.put(j.id, now);
                for (Recruiter r : store.recruiters.values()) {
                    if (r.companyId != j.companyId) continue;
                    Conversation t = conversation(u, r);
                    Msg m = new Msg();
                    m.at = now;
                    m.text = r.applyReply.replace("{job}", j.title);
                    m.jobId = null;
                    t.messages.add(m);
                    t.read = false;
                    break;
                }
                return null;
            case "click":
                u.clicks.merge(j.id, 1L, Long::sum);
                return null;
            case "favorite":
                u.favorites.putIfAbsent(j.id, now);
                return null;
            case "unfavorite":
                u.favorites.remove(j.id);
                return null;
            default:
                return "Unknown update.";
        }
    }

    // ---------------------------------------------------------------- job application

    /** Merges the sent application fields; name/last_name also go to the account. */
    void saveApplication(User u, JSONObject b) throws Exception {
        JSONObject app = u.application == null ? new JSONObject().put("created_at", Store.gmt(System.currentTimeMillis())) : u.application;
        for (String key : new String[]{"email", "mobile", "linkedin", "url", "field1"}) {
            if (b.has(key)) app.put(key, Store.nul(Store.str(b, key)));
        }
        if (b.has("education_lvl")) {
            Double e = Store.num(b.opt("education_lvl"));
            app.put("education_lvl", e == null ? JSONObject.NULL : (Object) e.intValue());
        }
        if (b.has("job_history")) {
            JSONArray jobs = new JSONArray();
            for (Object o : Store.list(b.opt("job_history"))) {
                if (!(o instanceof JSONObject)) continue;
                JSONObject h = (JSONObject) o;
                Integer current = Store.flag(h.opt("is_current"));
                jobs.put(new JSONObject()
                        .put("company_name", Store.str(h, "company_name") == null ? "" : Store.str(h, "company_name"))
                        .put("job_title", Store.str(h, "job_title") == null ? "" : Store.str(h, "job_title"))
                        .put("is_current", current != null && current == 1)
                        .put("date_from", ymd(Store.str(h, "date_from")))
                        .put("date_to", ymd(Store.str(h, "date_to"))));
            }
            app.put("jobs", jobs);
        }
        String name = Store.str(b, "name");
        if (name != null && !name.trim().isEmpty()) u.name = name.trim();
        if (b.has("last_name")) u.lastName = Store.str(b, "last_name");
        app.put("updated_at", Store.gmt(System.currentTimeMillis()));
        u.application = app;
    }

    /** The application at top level: jobs[0].is_current is an int, the others booleans. */
    JSONObject applicationJson(User u) throws Exception {
        JSONObject app = u.application;
        JSONArray jobs = new JSONArray(), stored = app.optJSONArray("jobs");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject h = new JSONObject(stored.getJSONObject(i).toString());
            if (i == 0) h.put("is_current", h.getBoolean("is_current") ? 1 : 0);
            jobs.put(h);
        }
        String email = Store.str(app, "email");
        JSONObject out = new JSONObject()
                .put("id", u.id)
                .put("user_id", u.id)
                .put("created_at", app.get("created_at"))
                .put("updated_at", app.get("updated_at"))
                .put("user", new JSONObject().put("name", u.name).put("last_name", Store.nul(u.lastName)))
                .put("email", email == null ? u.email : email)
                .put("education_lvl", app.has("education_lvl") ? app.get("education_lvl") : JSONObject.NULL)
                .put("jobs", jobs);
        for (String key : new String[]{"field1", "mobile", "linkedin", "url"}) out.put(key, Store.nul(Store.str(app, key)));
        return out;
    }

    /** "Mar 2019" (and similar) to "2019-03-01"; "yyyy-MM-dd" kept; anything else "". */
    static String ymd(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        s = s.trim();
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return s;
        for (String pattern : new String[]{"MMM yyyy", "MMMM yyyy", "MM/yyyy", "yyyy-MM"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(s));
            } catch (java.text.ParseException ignored) {
                // try the next pattern
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- messages

    Conversation conversation(User u, Recruiter r) {
        return u.threads.computeIfAbsent(r.id, k -> {
            Conversation t = new Conversation();
            t.recruiter = r;
            t.read = true;
            return t;
        });
    }

    /** One row per recruiter conversation, newest first. */
    JSONArray summaries(User u) throws Exception {
        List<Conversation> threads = new ArrayList<>();
        for (Conversation t : u.threads.values()) if (!t.messages.isEmpty()) threads.add(t);
        threads.sort((a, b) -> Long.compare(last(b).at, last(a).at));
        JSONArray out = new JSONArray();
        for (Conversation t : threads) {
            Recruiter r = t.recruiter;
            Company c = store.companies.get(r.companyId);
            Msg latest = last(t);
            Object jobId = JSONObject.NULL;
            for (Msg m : t.messages) if (m.jobId != null) jobId = m.jobId;
            out.put(new JSONObject()
                    .put("is_read", t.read ? 1 : 0)
                    .put("employee", new JSONObject().put("f_name", r.firstName).put("l_name", r.lastName).put("id", r.id))
                    .put("company", new JSONObject().put("company", c.name).put("logo_path", c.logo).put("id", c.id))
                    .put("job_id", jobId)
                    .put("msg", text(u, latest))
                    .put("created_at", Store.gmt(latest.at)));
        }
        return out;
    }

    private static Msg last(Conversation t) {
        Msg latest = t.messages.get(0);
        for (Msg m : t.messages) if (m.at >= latest.at) latest = m;
        return latest;
    }

    private static String text(User u, Msg m) {
        return m.text.replace("{name}", u.name == null || u.name.isEmpty() ? "there" : u.name);
    }

    /** The conversation oldest to newest; reading it marks it read. */
    JSONObject thread(User u, Recruiter r) throws Exception {
        Conversation t = conversation(u, r);
        t.read = true;
        Company c = store.companies.get(r.companyId);
        List<Msg> messages = new ArrayList<>(t.messages);
        messages.sort(Comparator.comparingLong(m -> m.at));
        boolean appliedAtCompany = false;
        for (int id : u.applied.keySet()) appliedAtCompany |= store.jobs.get(id).companyId == c.id;
        JSONArray out = new JSONArray();
        for (Msg m : messages) {
            Job j = m.jobId == null ? null : store.jobs.get(m.jobId);
            JSONObject job = j == null ? null : new JSONObject().put("id", j.id).put("location", store.cityNames.get(j.city))
                    .put("title", j.title).put("active", j.active && c.active);
            JSONObject payload = null;
            if (m.type == 4) {
                payload = new JSONObject().put("salary", m.salary == null ? new JSONObject() : m.salary)
                        .put("highlights", m.highlights == null ? new JSONArray() : m.highlights);
            }
            out.put(new JSONObject()
                    .put("employee", new JSONObject().put("f_name", r.firstName).put("l_name", r.lastName).put("id", r.id))
                    .put("msg", text(u, m))
                    .put("sender", m.player ? "player" : "employee")
                    .put("created_at", Store.gmt(m.at))
                    .put("is_job_applied", j != null ? u.applied.containsKey(j.id) : appliedAtCompany)
                    .put("msg_type_id", m.type)
                    .put("job", Store.nul(job))
                    .put("payload", Store.nul(payload)));
        }
        return new JSONObject()
                .put("company_id", c.id)
                .put("company", new JSONObject().put("id", c.id).put("company", c.name).put("logo_path", c.logo)
                        .put("job_count", activeJobCount(c.id)))
                .put("messages", out);
    }

    void send(User u, Recruiter r, String text) {
        Conversation t = conversation(u, r);
        Msg m = new Msg();
        m.at = Math.max(System.currentTimeMillis(), t.messages.isEmpty() ? 0 : last(t).at + 1000);
        m.player = true;
        m.text = text;
        t.messages.add(m);
        t.read = true;
    }
}
