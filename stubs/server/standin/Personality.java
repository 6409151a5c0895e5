/*
 * Stand-in for the back-end's personality test (EPP): the 140 keyed statements of the seed, the
 * sessions, the stored answers and the six trait scores, labels and texts computed from them.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Personality {
    static final int EXT = 0, ASS = 1, COO = 2, CON = 3, COM = 4, OPE = 5;

    static final class Question {
        int odaId, trait, keyed;
        String text;
    }

    final List<Question> questions = new ArrayList<>();
    final Map<Integer, Question> byId = new LinkedHashMap<>();
    private final JSONObject[] traits = new JSONObject[6];
    private final JSONObject labels;
    private int nextSession = 17;

    /** Reads the six traits (in the order ext, ass, coo, con, com, ope) and interleaves their items. */
    Personality(JSONObject seed) throws Exception {
        JSONArray t = seed.getJSONArray("traits");
        List<List<Question>> perTrait = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            traits[i] = t.getJSONObject(i);
            JSONArray plus = traits[i].getJSONArray("plus"), minus = traits[i].getJSONArray("minus");
            List<Question> items = new ArrayList<>();
            for (int k = 0; k < Math.max(plus.length(), minus.length()); k++) {
                if (k < plus.length()) items.add(question(i, 1, plus.getString(k)));
                if (k < minus.length()) items.add(question(i, -1, minus.getString(k)));
            }
            perTrait.add(items);
        }
        for (int k = 0; byId.size() < countAll(perTrait); k++) {
            for (List<Question> items : perTrait) {
                if (k >= items.size()) continue;
                Question q = items.get(k);
                q.odaId = 101 + questions.size();
                questions.add(q);
                byId.put(q.odaId, q);
            }
        }
        labels = seed.getJSONObject("labels");
    }

    private static Question question(int trait, int keyed, String text) {
        Question q = new Question();
        q.trait = trait;
        q.keyed = keyed;
        q.text = text;
        return q;
    }

    private static int countAll(List<List<Question>> lists) {
        int n = 0;
        for (List<Question> l : lists) n += l.size();
        return n;
    }

    /** {"session_id", "questions"}: the same session until the test is complete; unanswered items. */
    JSONObject session(Store.User u) throws Exception {
        boolean complete = status(u).equals("completed");
        if (u.sessionId == null || complete) u.sessionId = nextSession++;
        JSONArray list = new JSONArray();
        for (Question q : questions) {
            String a = u.answers.get(q.odaId);
            if (complete || a == null || a.isEmpty()) list.put(new JSONObject().put("oda_id", q.odaId).put("text", q.text));
        }
        return new JSONObject().put("session_id", u.sessionId).put("questions", list);
    }

    /** Upserts the valid answers of {"session_id", "user_answers": [...]}; returns the saved count. */
    int store(Store.User u, JSONObject body) throws Exception {
        JSONArray answers = body.optJSONArray("user_answers");
        if (answers == null && body.opt("user_answers") instanceof String) answers = new JSONArray((String) body.opt("user_answers"));
        int saved = 0;
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (a == null) continue;
            Double id = Store.num(a.opt("epp_question_oda_id"));
            String answer = Store.str(a, "answer");
            if (answer == null) answer = "";
            if (id == null || !byId.containsKey(id.intValue())) continue;
            if (!answer.equals("like me") && !answer.equals("not like me") && !answer.isEmpty()) continue;
            String before = u.answers.get(id.intValue());
            // A timed-out ("") answer never overwrites a real one.
            if (!(answer.isEmpty() && before != null && !before.isEmpty())) u.answers.put(id.intValue(), answer);
            saved++;
        }
        return saved;
    }

    String status(Store.User u) {
        if (u.answers.isEmpty()) return "no_scores_found";
        for (Question q : questions) {
            String a = u.answers.get(q.odaId);
            if (a == null || a.isEmpty()) return "missing_answers";
        }
        return "completed";
    }

    int answeredCount(Store.User u) {
        int n = 0;
        for (String a : u.answers.values()) if (!a.isEmpty()) n++;
        return n;
    }

    /** Scores 1..7 per trait: the share of keyed agreement among the answered items of the trait. */
    int[] scores(Store.User u) {
        int[] agree = new int[6], answered = new int[6], out = new int[6];
        for (Question q : questions) {
            String a = u.answers.get(q.odaId);
            if (a == null || a.isEmpty()) continue;
            answered[q.trait]++;
            if (a.equals("like me") == (q.keyed > 0)) agree[q.trait]++;
        }
        for (int t = 0; t < 6; t++) out[t] = answered[t] == 0 ? 4 : 1 + (int) Math.round(6.0 * agree[t] / answered[t]);
        return out;
    }

    /** The label (an icon name of the app) for a trait's score, or null when it has none. */
    private static String label(int trait, int[] s) {
        int v = s[trait];
        switch (trait) {
            case EXT:
                return v >= 5 ? "Extroverted" : v <= 3 ? "Introverted" : "Ambiverted";
            case ASS:
                return v >= 6 ? "Assertive" : v >= 4 ? "Moderately Assertive" : null;
            case COO:
                if (v <= 3) return s[ASS] >= 6 ? "Independent, Aggressive" : "Independent";
                return v == 7 ? "Accommodating" : "Cooperative";
            case CON:
                return v >= 6 ? "Conscientious" : v >= 4 ? "Moderately Conscientious" : null;
            case COM:
                return v >= 6 ? "Competitive" : v >= 4 ? "Moderately Competitive" : null;
            default:
                return v >= 6 ? "Intellectually Curious" : v >= 4 ? "Moderate Openness to Experience" : "Conventional";
        }
    }

    /** {"status", "data": [result]} where data is empty unless the test is complete. */
    JSONObject results(Store.User u) throws Exception {
        String status = status(u);
        JSONArray data = new JSONArray();
        if (status.equals("completed")) {
            int[] s = scores(u);
            JSONObject scores = new JSONObject(), texts = new JSONObject();
            List<Integer> candidates = new ArrayList<>();
            for (int t = 0; t < 6; t++) {
                String name = traits[t].getString("name");
                scores.put(traits[t].getString("code"), new JSONObject().put("trait_name", name).put("adj_score_output", s[t]));
                texts.put(name, traits[t].getString(s[t] <= 3 ? "low" : s[t] == 4 ? "mid" : "high"));
                if (label(t, s) != null) candidates.add(t);
            }
            candidates.sort(Comparator.comparingInt(t -> -Math.abs(s[t] - 4)));
            JSONArray prominent = new JSONArray();
            for (int t : candidates.subList(0, Math.min(3, candidates.size()))) {
                String name = label(t, s);
                JSONArray l = labels.getJSONArray(name);
                prominent.put(new JSONObject().put("name", name).put("public_name", l.getString(0))
                        .put("verbal_descriptor", l.getString(1)).put("dev_suggestion", l.getString(2)));
            }
            data.put(new JSONObject().put("prominent_traits", prominent)
                    .put("scores", new JSONObject().put("scores", scores)).put("descriptive_text", texts));
        }
        return new JSONObject().put("status", status).put("data", data);
    }
}
