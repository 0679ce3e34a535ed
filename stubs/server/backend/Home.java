// Part of the stand-in for the app's backend (see Backend): the home screen and its messages; serves /interface/eword,
// /interface/getdream, /interface/messagelist, /interface/signinout, /interface/version.
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The home screen: word of the day, dream board, messages, signing in and out, the newest version. */
final class Home {

	private Home() {
	}

	static void register(Backend b) {
		b.on("/interface/eword", (r, s) -> {
			JSONObject emp = s.emp(r.get("uid"));
			List<JSONObject> words = emp == null ? new ArrayList<JSONObject>() : s.where("words", "teoId", emp.getString("teTopOrgId"));
			return words.isEmpty() ? "" : words.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % words.size()).getString("text");
		});
		b.on("/interface/getdream", (r, s) -> {
			JSONObject dream = s.find("dreams", "teId", r.get("uid"));
			if (dream == null) {
				return "";
			}
			JSONObject part0 = new JSONObject().put("picurl", dream.optString("picurl")).put("content", dream.optString("content"));
			List<JSONObject> colleagues = s.where("employees", "teTopOrgId", s.emp(r.get("uid")).getString("teTopOrgId"));
			colleagues.sort((x, y) -> Integer.compare(score(y), score(x)));
			JSONArray ranking = new JSONArray();
			for (int i = 0; i < colleagues.size() && i < 5; i++) {
				JSONObject e = colleagues.get(i);
				ranking.put(new JSONObject().put("pm", String.valueOf(i + 1)).put("tsdScore", e.getString("teScore"))
						.put("empObj", Store.brief(e)));
			}
			Calendar now = Calendar.getInstance();
			String year = String.valueOf(now.get(Calendar.YEAR));
			String month = String.valueOf(now.get(Calendar.MONTH) + 1);
			return String.join("&amp;", safe(part0), safe(ranking), target(s, r.get("uid"), "1", year, null),
					target(s, r.get("uid"), "2", year, month));
		});
		b.on("/interface/messagelist", (r, s) -> {
			if (r.get("tmId") != null) {
				JSONObject m = s.find("messages", "tmId", r.get("tmId"));
				if (m == null) {
					return "haveread";
				}
				if ("1".equals(r.get("noShow"))) {
					m.put("hidden", "1");
				}
				if (!"0".equals(m.getString("tmStatus"))) {
					return "haveread";
				}
				m.put("tmStatus", "1");
				return "read";
			}
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject m : s.where("messages", "tmReceiver", r.get("uid"))) {
				if (!"1".equals(m.optString("hidden")) && (r.get("tmStatus") == null || r.get("tmStatus").equals(m.getString("tmStatus")))) {
					rows.add(0, m); // newest first, also among those of one second
				}
			}
			if ("1".equals(r.get("count"))) {
				return String.valueOf(rows.size());
			}
			rows.sort((x, y) -> y.optString("tmAdddate").compareTo(x.optString("tmAdddate")));
			JSONArray page = Store.page(rows, r.page("pageNo"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject m = page.getJSONObject(i);
				JSONObject row = new JSONObject();
				for (String k : new String[] { "tmId", "tmMessage", "tmAdddate", "tmStatus", "tmLookInfo", "jumpType" }) {
					row.put(k, m.optString(k));
				}
				out.put(row);
			}
			return out.toString();
		});
		b.on("/interface/signinout", (r, s) -> {
			JSONObject emp = s.emp(r.get("uid"));
			String[] lola = r.get("lola") == null ? new String[0] : r.get("lola").split(",");
			if (emp == null || lola.length != 2) {
				return "";
			}
			JSONObject company = s.find("companies", "teoId", emp.getString("teTopOrgId"));
			long distance = Math.round(meters(Double.parseDouble(lola[0]), Double.parseDouble(lola[1]),
					company.getDouble("officeLng"), company.getDouble("officeLat")));
			JSONObject answer = new JSONObject();
			if (distance > company.getLong("radius")) {
				return answer.put("result", "over_distance").put("distance", String.valueOf(distance)).toString();
			}
			String type = r.get("type");
			JSONObject mine = null;
			boolean signedIn = false;
			for (JSONObject sign : s.where("signs", "teId", emp.getString("teId"))) {
				if (sign.getString("date").equals(Store.today())) {
					signedIn |= sign.getString("type").equals("1");
					mine = sign.getString("type").equals(type) ? sign : mine;
				}
			}
			if ("2".equals(type) && !signedIn) {
				return answer.put("result", "signfirst").toString();
			}
			if (mine != null) {
				return answer.put("result", "already").put("time", mine.getString("time")).toString();
			}
			String time = Store.now().substring(11);
			s.table("signs").add(new JSONObject().put("teId", emp.getString("teId")).put("type", type).put("date", Store.today())
					.put("time", time).put("lola", r.get("lola")).put("distance", String.valueOf(distance)));
			return answer.put("result", "succ").put("time", time).toString();
		});
		b.on("/interface/version", (r, s) -> {
			JSONObject newest = null;
			for (JSONObject v : s.table("versions")) {
				if (newest == null || v.getInt("versionCode") > newest.getInt("versionCode")) {
					newest = v;
				}
			}
			return newest == null ? "" : new JSONObject().put("versionCode", newest.getString("versionCode"))
					.put("url", "http://www.app-server.example/upload/" + newest.getString("file")).toString();
		});
	}

	private static int score(JSONObject emp) {
		String v = emp.optString("teScore");
		return v.matches("-?\\d+") ? Integer.parseInt(v) : 0;
	}

	/** JSON text that holds no "&amp;": the dream board's parts are joined by it. */
	private static String safe(Object json) {
		return json.toString().replace("&", "\\u0026");
	}

	/** The user's target of a year (type 1) or month (type 2) with its details' content and standard, or "". */
	private static String target(Store s, String uid, String type, String year, String month) throws Exception {
		JSONObject found = null;
		for (JSONObject t : s.where("targets", "ttEmpId", uid)) {
			if (type.equals(t.optString("ttType")) && year.equals(t.optString("ttYear"))
					&& (month == null || month.equals(t.optString("ttMonth")))) {
				found = t;
			}
		}
		if (found == null) {
			return "";
		}
		JSONArray details = new JSONArray();
		for (JSONObject d : s.where("targetdetails", "ttdTargetId", found.getString("ttId"))) {
			details.put(new JSONObject().put("ttdContent", d.optString("ttdContent")).put("ttdStandard", d.optString("ttdStandard")));
		}
		return safe(new JSONObject().put("details", details));
	}

	/** The distance in meters between two positions given in degrees. */
	private static double meters(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
