/*
 * Stand-in for the app's back-end API: the routes the app calls (accounts, profile, games,
 * cultures, personality test, jobs, résumé, messages) and their answers.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;
import standin.Store.Job;
import standin.Store.Recruiter;
import standin.Store.User;

final class Api {
    private interface Handler {
        Resp handle(Req r, User u, String[] args) throws Exception;
    }

    private static final class Route {
        final List<String> methods;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Route(String methods, String pattern, boolean auth, Handler handler) {
            this.methods = List.of(methods.split("\\|"));
            this.parts = pattern.substring(1).split("/");
            this.auth = auth;
            this.handler = handler;
        }

        /** The {} arguments when the path matches, else null. */
        String[] match(String[] path) {
            if (path.length != parts.length) return null;
            List<String> args = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{}")) args.add(path[i]);
                else if (!parts[i].equals(path[i])) return null;
            }
            return args.toArray(new String[0]);
        }
    }

    private static final String UPDATE = "POST|PUT|PATCH";
    private final Store store;
    private final Jobs jobs;
    private final List<Route> routes = new ArrayList<>();

    Api(Store store) {
        this.store = store;
        this.jobs = new Jobs(store);
        // accounts
        routes.add(new Route("POST", "/v2/register", false, this::register));
        routes.add(new Route("POST", "/v2/login", false, this::login));
        routes.add(new Route("POST", "/v2/social-login", false, this::socialLogin));
        routes.add(new Route("POST", "/v2/refresh", false, this::refresh));
        routes.add(new Route("GET", "/v2/users/me", true, (r, u, a) -> data(store.userJson(u))));
        routes.add(new Route(UPDATE, "/v2/users/{}", true, this::updateUser));
        routes.add(new Route("POST", "/v1/validate-password", true,
                (r, u, a) -> data(store.checkPassword(u, Store.str(r.body, "password")))));
        routes.add(new Route("POST", "/v1/change-password", true, this::changePassword));
        routes.add(new Route("GET", "/v2/areas-of-interest", false, (r, u, a) -> data(areas())));
        routes.add(new Route("GET", "/v2/cultures", false, (r, u, a) -> data(cultures())));
        routes.add(new Route(UPDATE, "/v2/cultures", true, this::saveCultures));
        // games
        routes.add(new Route("POST", "/v2/game/bulk", true, this::bulk));
        routes.add(new Route("GET", "/v2/game/levels", true, (r, u, a) -> data(levels(u))));
        // job application
        routes.add(new Route("GET", "/v2/userProfile", true, this::getApplication));
        routes.add(new Route(UPDATE, "/v2/userProfile", true, this::saveApplication));
        routes.add(new Route(UPDATE, "/v2/userProfile/{}", true, this::saveApplication));
        // personality
        routes.add(new Route("POST", "/v2/epp/getSession", true, (r, u, a) -> data(store.personality.session(u))));
        routes.add(new Route("POST", "/v2/epp/storeAnswers", true, this::storeAnswers));
        routes.add(new Route("GET", "/v2/epp/results", true, (r, u, a) -> json(200, store.personality.results(u))));
        // jobs
        routes.add(new Route("POST", "/v2/jobs/search", true, (r, u, a) -> json(200, jobs.search(u, r.body))));
        routes.add(new Route("GET", "/v2/jobs/favorites", true, (r, u, a) -> data(jobs.list(u, u.favorites))));
        routes.add(new Route("GET", "/v2/jobs/applied", true, (r, u, a) -> data(jobs.list(u, u.applied))));
        routes.add(new Route("GET", "/v2/jobs/suggestions", true, (r, u, a) -> data(jobs.suggestions(r.query.get("q")))));
        routes.add(new Route("GET", "/v2/jobs/{}", true, this::jobDetail));
        routes.add(new Route("POST", "/v2/jobs/{}/email", true, this::emailJob));
        routes.add(new Route("POST", "/v2/inbox/updateItem/{}", true, this::updateItem));
        // résumé
        routes.add(new Route("GET", "/v2/resume", true, (r, u, a) -> data(new JSONObject()
                .put("has_resume", u.resume != null).put("file_name", u.resumeName == null ? "" : u.resumeName))));
        routes.add(new Route("POST|PUT", "/v2/resume", true, this::uploadResume));
        routes.add(new Route("GET", "/v2/resume/file", true, this::downloadResume));
        routes.add(new Route("DELETE", "/v2/resume", true, this::deleteResume));
        // messages (unversioned, as the app calls them)
        routes.add(new Route("GET", "/messages", true, (r, u, a) -> data(jobs.summaries(u))));
        routes.add(new Route("GET", "/messages/to/{}", true, this::thread));
        routes.add(new Route("POST", "/messages/to/{}", true, this::sendMessage));
    }

    Resp handle(Req r) throws Exception {
        String[] path = r.path.isEmpty() ? new String[]{""} : r.path.substring(1).split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            String[] args = route.match(path);
            if (args == null) continue;
            pathKnown = true;
            if (!route.methods.contains(r.method)) continue;
            User u = store.userForToken(r.token);
            if (route.auth && u == null) return error(401, "Unauthenticated.");
            return route.handler.handle(r, u, args);
        }
        return pathKnown ? error(405, "Method not allowed.") : error(404, "Not found.");
    }

    // ---------------------------------------------------------------- answers

    static Resp json(int status, JSONObject body) {
        return new Resp(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp data(Object value) throws Exception {
        return json(200, new JSONObject().put("data", value));
    }

    /** {"message": {"description": text}} with the given status. */
    static Resp error(int status, String description) {
        try {
            return json(status, new JSONObject().put("message", new JSONObject().put("description", description)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Resp text(int status, String text) {
        return new Resp(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject session(User u, JSONObject tokens) throws Exception {
        return new JSONObject().put("token", tokens).put("user", store.userJson(u));
    }

    // ---------------------------------------------------------------- accounts

    /** Errors are short plain texts: the app toasts the raw error body. */
    private Resp register(Req r, User none, String[] a) throws Exception {
        String email = Store.str(r.body, "email"), password = Store.str(r.body, "password");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return text(422, "Please enter a valid email address.");
        if (password == null || password.isEmpty()) return text(422, "Please enter a password.");
        if (store.findByEmail(email) != null) return text(422, "The email has already been taken.");
        User u = store.createUser(email, password);
        JSONObject profile = new JSONObject(r.body.toString());
        profile.remove("email");
        store.applyProfile(u, profile);
        return data(session(u, store.issueTokens(u)));
    }

    private Resp login(Req r, User none, String[] a) throws Exception {
        String email = Store.str(r.body, "email"), password = Store.str(r.body, "password");
        if (email == null || password == null) return error(422, "Email and password are required.");
        User u = store.findByEmail(email);
        if (u == null) return error(401, "These credentials do not match our records.");
        if (!store.checkPassword(u, password)) return error(401, "The password you entered is incorrect.");
        return data(session(u, store.issueTokens(u)));
    }

    /** Facebook stand-in tokens are "fb:" + e-mail; a new e-mail gets an incomplete account. */
    private Resp socialLogin(Req r, User none, String[] a) throws Exception {
        String provider = Store.str(r.body, "provider"), token = Store.str(r.body, "access_token");
        if (provider != null && !provider.equals("facebook")) return error(422, "Unsupported provider.");
        if (token == null || !token.startsWith("fb:") || !token.substring(3).contains("@")) return error(401, "Invalid Facebook token.");
        User u = store.findByEmail(token.substring(3));
        if (u == null) {
            u = store.createUser(token.substring(3), "social:" + token);
            u.profileComplete = false;
        }
        return data(session(u, store.issueTokens(u)).put("profile_complete", u.profileComplete));
    }

    private Resp refresh(Req r, User none, String[] a) throws Exception {
        JSONObject tokens = store.refresh(Store.str(r.body, "refresh_token"));
        return tokens == null ? error(401, "Invalid refresh token.") : data(tokens);
    }

    /** Every POST/PUT to /v2/users/{id} is an update of the caller ({id} 0 means the caller). */
    private Resp updateUser(Req r, User u, String[] a) throws Exception {
        if (!a[0].equals("0") && !a[0].equals(String.valueOf(u.id))) return error(403, "You can only update your own profile.");
        String problem = store.applyProfile(u, r.body);
        if (problem != null) return error(422, problem);
        if (!u.name.trim().isEmpty()) u.profileComplete = true;
        return data(store.userJson(u));
    }

    /** Failures are 200 with message.description, which the app shows. */
    private Resp changePassword(Req r, User u, String[] a) throws Exception {
        String oldPassword = Store.str(r.body, "old_password"), newPassword = Store.str(r.body, "new_password");
        if (!store.checkPassword(u, oldPassword)) return error(200, "Your current password is incorrect.");
        if (newPassword == null || newPassword.isEmpty()) return error(200, "Please enter a new password.");
        store.setPassword(u, newPassword);
        return data(true);
    }

    private JSONArray areas() throws Exception {
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, String> e : store.areas.entrySet()) out.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        return out;
    }

    private JSONArray cultures() throws Exception {
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, String> e : store.cultures.entrySet()) out.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        return out;
    }

    /** Replaces the rankings with {"cultures": [{culture_id, ranking}]}; unsent cultures are unranked. */
    private Resp saveCultures(Req r, User u, String[] a) throws Exception {
        List<Object> sent = Store.list(r.body.opt("cultures"));
        if (sent.isEmpty()) return error(422, "No cultures were sent.");
        u.cultures.clear();
        for (Object o : sent) {
            if (!(o instanceof JSONObject)) continue;
            Double id = Store.num(((JSONObject) o).opt("culture_id")), ranking = Store.num(((JSONObject) o).opt("ranking"));
            if (id != null && ranking != null && store.cultures.containsKey(id.intValue()) && ranking.intValue() != 0) {
                u.cultures.put(id.intValue(), ranking > 0 ? 1 : -1);
            }
        }
        return data(new JSONObject().put("cultures", store.userCultures(u)));
    }

    // ---------------------------------------------------------------- games

    private Resp bulk(Req r, User u, String[] a) throws Exception {
        List<Object> entries = Store.list(r.body.opt("data"));
        if (!r.body.has("data")) return error(422, "No game data was sent.");
        JSONArray data = new JSONArray();
        for (Object o : entries) data.put(o);
        int saved = store.addGames(u, data);
        return data(new JSONObject().put("saved_games", saved).put("total_games", u.totalGames));
    }

    private JSONArray levels(User u) throws Exception {
        JSONArray out = new JSONArray();
        for (int g = 1; g <= 6; g++) out.put(new JSONObject().put("game_id", g).put("level", u.maxLevel[g]));
        return out;
    }

    // ---------------------------------------------------------------- job application

    private Resp getApplication(Req r, User u, String[] a) throws Exception {
        return u.application == null ? error(404, "No application found.") : json(200, jobs.applicationJson(u));
    }

    /** The answer is the application object at top level (with updated_at), not under data. */
    private Resp saveApplication(Req r, User u, String[] a) throws Exception {
        if (a.length > 0 && !a[0].equals("0") && !a[0].equals(String.valueOf(u.id))) return error(403, "You can only update your own application.");
        jobs.saveApplication(u, r.body);
        return json(200, jobs.applicationJson(u));
    }

    // ---------------------------------------------------------------- personality

    private Resp storeAnswers(Req r, User u, String[] a) throws Exception {
        int saved = store.personality.store(u, r.body);
        JSONObject state = new JSONObject().put("session_id", Store.nul(u.sessionId))
                .put("status", store.personality.status(u)).put("answered", store.personality.answeredCount(u));
        return data(new JSONObject().put("data", state).put("saved_answers", saved));
    }

    // ---------------------------------------------------------------- jobs

    private Job job(String id) {
        try {
            return store.jobs.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Opening a job's details clears its "new" mark for this user. */
    private Resp jobDetail(Req r, User u, String[] a) throws Exception {
        Job j = job(a[0]);
        if (j == null) return error(404, "Job not found.");
        JSONObject body = new JSONObject().put("job", jobs.job(u, j)).put("company", jobs.company(u, store.companies.get(j.companyId)));
        u.viewed.add(j.id);
        return data(body);
    }

    private Resp emailJob(Req r, User u, String[] a) throws Exception {
        Job j = job(a[0]);
        if (j == null) return error(404, "Job not found.");
        u.emailed.add(j.id);
        return data(true);
    }

    private Resp updateItem(Req r, User u, String[] a) throws Exception {
        Job j = job(a[0]);
        if (j == null) return error(404, "Job not found.");
        String action = Store.str(r.body, "update");
        String problem = jobs.update(u, j, action == null ? null : action.toLowerCase(Locale.US));
        if (problem != null) return error(422, problem);
        return data(new JSONObject().put("job_id", j.id).put("applied", u.applied.containsKey(j.id))
                .put("is_fav", u.favorites.containsKey(j.id)));
    }

    // ---------------------------------------------------------------- résumé

    private Resp uploadResume(Req r, User u, String[] a) throws Exception {
        if (r.file == null || r.fileName == null) return error(422, "No resume file was sent.");
        String name = r.fileName.replaceAll("^.*[/\\\\]", "");
        String lower = name.toLowerCase(Locale.US);
        if (!lower.endsWith(".pdf") && !lower.endsWith(".doc") && !lower.endsWith(".docx")) {
            return error(422, "Only PDF, DOC and DOCX files are accepted.");
        }
        u.resume = r.file;
        u.resumeName = name;
        return data(new JSONObject().put("file_name", name).put("size", r.file.length));
    }

    private Resp downloadResume(Req r, User u, String[] a) {
        if (u.resume == null) return error(404, "No resume found.");
        String lower = u.resumeName.toLowerCase(Locale.US);
        String type = lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".docx")
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "application/msword";
        return new Resp(200, type, u.resume);
    }

    private Resp deleteResume(Req r, User u, String[] a) throws Exception {
        if (u.resume == null) return error(404, "No resume found.");
        u.resume = null;
        u.resumeName = null;
        return data(true);
    }

    // ---------------------------------------------------------------- messages

    private Recruiter recruiter(String id) {
        try {
            return store.recruiters.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Resp thread(Req r, User u, String[] a) throws Exception {
        Recruiter rec = recruiter(a[0]);
        return rec == null ? error(404, "Conversation not found.") : data(jobs.thread(u, rec));
    }

    private Resp sendMessage(Req r, User u, String[] a) throws Exception {
        Recruiter rec = recruiter(a[0]);
        if (rec == null) return error(404, "Conversation not found.");
        String msg = Store.str(r.body, "msg");
        if (msg == null || msg.trim().isEmpty()) return error(422, "The message is empty.");
        jobs.send(u, rec, msg);
        return data(true);
    }
}
