// Part of the stand-in for the app's backend (see Backend): its state in memory, seeded from seed.json.
package backend;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in backend's state, in memory: named tables of JSON rows, the first ones read from
 * seed.json (companies, departments, positions, duties, employees, leave types, words of the day,
 * dreams, messages, points). Every value is kept as text, as the app reads it.
 */
public final class Store {

	/** The folder of the server's own files, relative to the project's root. */
	static final File DIR = new File("stubs/server");

	private final Map<String, List<JSONObject>> tables = new HashMap<>();

	/** Paths that answer HTTP 500, as a failed server or network would, while they are in the set. */
	public final Set<String> failing = new HashSet<>();

	Store(String seed) {
		try {
			JSONObject o = new JSONObject(seed);
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String name = it.next();
				JSONArray rows = o.getJSONArray(name);
				List<JSONObject> list = table(name);
				for (int i = 0; i < rows.length(); i++) {
					list.add(rows.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed.json", e);
		}
	}

	/** The rows of a table, created empty on first use. */
	public List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<>();
			tables.put(name, t);
		}
		return t;
	}

	/** The first row of a table whose key holds the value, or null. */
	public JSONObject find(String table, String key, String value) {
		for (JSONObject row : table(table)) {
			if (value != null && value.equals(row.optString(key, null))) {
				return row;
			}
		}
		return null;
	}

	/** Every row of a table whose key holds the value, in table order. */
	public List<JSONObject> where(String table, String key, String value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject row : table(table)) {
			if (value != null && value.equals(row.optString(key, null))) {
				out.add(row);
			}
		}
		return out;
	}

	/** One more than the greatest number under the key in the table, as text. */
	public String nextId(String table, String key) {
		long max = 0;
		for (JSONObject row : table(table)) {
			String v = row.optString(key, "");
			if (v.matches("\\d+")) {
				max = Math.max(max, Long.parseLong(v));
			}
		}
		return String.valueOf(max + 1);
	}

	/** The employee of an id, or null. */
	public JSONObject emp(String teId) {
		return find("employees", "teId", teId);
	}

	/** The employee as the app knows a user: the record without its password. */
	public JSONObject user(JSONObject emp) throws JSONException {
		JSONObject u = new JSONObject(emp.toString());
		u.remove("tePwd");
		return u;
	}

	/** An employee as lists and pictures show one: id, name and picture. */
	public static JSONObject brief(JSONObject emp) throws JSONException {
		return new JSONObject().put("teId", emp.optString("teId")).put("teName", emp.optString("teName")).put("tePic", emp.optString("tePic"));
	}

	/** Leaves a message for an employee; the messages screen opens what its jump type names. */
	public void message(String toEmpId, String text, String jumpType, String lookInfo) throws JSONException {
		JSONObject m = new JSONObject();
		m.put("tmId", nextId("messages", "tmId"));
		m.put("tmReceiver", toEmpId);
		m.put("tmMessage", text);
		m.put("tmAdddate", now());
		m.put("tmStatus", "0");
		m.put("tmLookInfo", lookInfo);
		m.put("jumpType", jumpType);
		table("messages").add(m);
	}

	/** The rows of one 1-based page, as a JSON array. */
	public static JSONArray page(List<JSONObject> rows, int pageNo) {
		JSONArray out = new JSONArray();
		for (int i = (pageNo - 1) * Backend.PAGE; i < rows.size() && i < pageNo * Backend.PAGE; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	/** Now as yyyy-MM-dd HH:mm:ss. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Today as yyyy-MM-dd. */
	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
