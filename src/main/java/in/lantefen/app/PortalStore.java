/*
 * Persists a list of Portal records as one JSON array string in a private SharedPreferences file,
 * and tracks wrong password attempts per portal id with a timed lockout. load and save go through
 * parse and toJson, which swallow errors and fall back to an empty list or "[]". Callers check
 * lockoutMessage before taking an attempt, then call recordFailure or recordSuccess; all three
 * share the keys l_<id>_fails and l_<id>_until.
 */
package in.lantefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Portal list + locked-portal password attempt tracking backed by SharedPreferences. */
public class PortalStore {

    /**
     * A plain record serialised field by field; a new instance gets a random UUID id, which
     * fromJson then overwrites.
     */
    public static class Portal {
        public String id = UUID.randomUUID().toString();
        public String name = "";
        public boolean locked = false;
        public String salt = "", iv = "", ct = "";

        public boolean isLocked() { return locked; }

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("name", name); o.put("locked", locked);
            o.put("salt", salt); o.put("iv", iv); o.put("ct", ct);
            return o;
        }
        public static Portal fromJson(JSONObject o) throws Exception {
            Portal p = new Portal();
            // id and name are required, since getString throws when they are absent, while locked,
            // salt, iv and ct fall back to defaults.
            p.id = o.getString("id"); p.name = o.getString("name");
            p.locked = o.optBoolean("locked", false);
            p.salt = o.optString("salt", ""); p.iv = o.optString("iv", ""); p.ct = o.optString("ct", "");
            return p;
        }
    }

    private static final int MAX_TRIES = 5;
    private final SharedPreferences sp;

    public PortalStore(Context c) {
        // Uses the application context so the store never holds a reference to an activity.
        sp = c.getApplicationContext().getSharedPreferences("brevanto_secure", Context.MODE_PRIVATE);
    }

    public List<Portal> load() {
        String raw = sp.getString("portals_cache", "[]");
        return parse(raw);
    }
    public void save(List<Portal> portals){ sp.edit().putString("portals_cache", toJson(portals)).apply(); }

    static String toJson(List<Portal> portals) {
        try { JSONArray a = new JSONArray(); for (Portal p : portals) a.put(p.toJson()); return a.toString(); }
        catch (Exception e) { return "[]"; }
    }
    static List<Portal> parse(String raw) {
        List<Portal> out = new ArrayList<>();
        // A malformed element aborts the loop, so parse returns the portals read before the bad
        // one, and an empty list for invalid JSON.
        try { JSONArray a = new JSONArray(raw); for (int i=0;i<a.length();i++) out.add(Portal.fromJson(a.getJSONObject(i))); }
        catch (Exception ignored) { }
        return out;
    }

    /** Lockout message if currently locked out, else null. */
    public String lockoutMessage(String id){
        // until defaults to 0, so an id that was never locked out returns null.
        long until = sp.getLong("l_"+id+"_until", 0L), now = System.currentTimeMillis();
        // Whole seconds plus one: with 4500 ms left the message shows 5 s.
        if (until > now) return "Too many wrong attempts. Try again in " + ((until-now)/1000+1) + " s.";
        return null;
    }

    public void recordSuccess(String id){
        // Clears both the counter and the lock time, so the next streak of failures starts from
        // zero.
        sp.edit().remove("l_"+id+"_fails").remove("l_"+id+"_until").apply();
    }

    /** Records a wrong attempt; returns the message shown. */
    public String recordFailure(String id){
        // The counter is not reset by a lockout, so every fifth failure locks again for longer:
        // fail 5 waits 30 s, fail 10 waits 60 s, and from fail 100 the wait stays at 600 s.
        int fails = sp.getInt("l_"+id+"_fails",0) + 1;
        SharedPreferences.Editor e = sp.edit().putInt("l_"+id+"_fails", fails);
        String msg;
        if (fails % MAX_TRIES == 0) {
            long wait = Math.min(fails / MAX_TRIES * 30_000L, 600_000L);
            e.putLong("l_"+id+"_until", System.currentTimeMillis() + wait);
            msg = "Too many wrong attempts. Locked for " + (wait/1000) + " s.";
        } else msg = "Wrong password";
        // Counter and lock time go in one edit, so they are applied together.
        e.apply();
        return msg;
    }
}
