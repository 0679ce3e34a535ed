// Part of the stand-in for the app's backend (see Backend): daily tasks, tomorrow's plan and daily logs; serves
// /interface/mytask, /interface/tomorrowtask, /interface/addtask, /interface/addTaskFromPosTodo, /interface/submitask,
// /interface/mytasklist, /interface/getwork.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily tasks, tomorrow's plan and daily logs. Table tasks: one row per task (tetId, tetEmployeeId = creator,
 * tetOperId = executor, tetName, tetDesp, tetRequest, tetStatus, tetResultDesp, tetAdddate, tetStartDate,
 * tetEndDate). Table works: one log per employee and day (tewId, tewEmployeeId, tewWorkDate, tewDesp, tewAdddate,
 * tewOthers = ids of the copied colleagues joined with ","; Checks adds the evaluation). A log's tasks are its author's
 * tasks of its day.
 */
final class Tasks {

	private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	private Tasks() {
	}

	static void register(Backend b) {
		b.on("/interface/mytask", (r, s) -> {
			JSONObject work = work(s, r.get("id"), day(r.get("tewWorkDate")));
			return (work == null ? "" : work.optString("tewDesp")) + "&amp;" + dayTasks(s, r.get("id"), day(r.get("tewWorkDate")));
		});
		b.on("/interface/tomorrowtask", (r, s) -> {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, 1);
			return dayTasks(s, r.get("uid"), new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())).toString();
		});
		b.on("/interface/addtask", (r, s) -> {
			if (r.get("tid") != null) {
				JSONObject t = s.find("tasks", "tetId", r.get("tid"));
				if (t == null) {
					return "error";
				}
				t.put("tetResultDesp", r.get("tetResultDesp")).put("tetStatus", r.get("tetStatus"));
				return r.get("tid");
			}
			if (r.get("tetName") == null || r.get("tetName").isEmpty() || s.emp(r.get("tetOperId")) == null) {
				return "error";
			}
			return add(s, r.get("tetEmployeeId"), r.get("tetOperId"), r.get("tetName"), r.get("tetDesp"), r.get("tetRequest"), r.get("tetEndDate"));
		});
		b.on("/interface/addTaskFromPosTodo", (r, s) -> {
			String uid = r.get("uid");
			if (r.get("tepddId") != null) {
				JSONObject d = s.find("duties", "tepddId", r.get("tepddId"));
				if (d == null || s.emp(uid) == null) {
					return "error";
				}
				String name = d.optString("tepddName").isEmpty() ? d.optString("tepddDesp") : d.optString("tepddName");
				return "0&amp;" + r.get("tepddId") + "&amp;" + add(s, uid, uid, name, d.optString("tepddDesp"), "", r.get("endDate"));
			}
			JSONObject todo = s.find("todos", "ttId", r.get("ttId"));
			if (todo == null || s.emp(uid) == null) {
				return "error";
			}
			todo.put("status", "1");
			return "1&amp;" + r.get("ttId") + "&amp;" + add(s, uid, uid, todo.optString("ttName"), todo.optString("ttContent"), "", r.get("endDate"));
		});
		b.on("/interface/submitask", (r, s) -> {
			String uid = r.get("uid");
			JSONObject emp = s.emp(uid);
			if (emp == null) {
				return "error";
			}
			String day = day(r.get("tewWorkDate"));
			JSONObject work = work(s, uid, day);
			if (work == null) {
				work = new JSONObject().put("tewId", s.nextId("works", "tewId")).put("tewEmployeeId", uid).put("tewWorkDate", day);
				s.table("works").add(work);
				if (!emp.optString("teParentId").isEmpty()) {
					s.message(emp.getString("teParentId"), emp.optString("teName") + "提交了" + day + "的工作日志", "1", work.getString("tewId"));
				}
			}
			work.put("tewDesp", r.get("text")).put("tewOthers", r.get("tewOthers") == null ? "" : r.get("tewOthers"));
			work.put("tewAdddate", Store.now());
			JSONArray sent = new JSONArray(r.get("json") == null ? "[]" : r.get("json"));
			for (int i = 0; i < sent.length(); i++) {
				JSONObject o = sent.getJSONObject(i);
				JSONObject t = s.find("tasks", "tetId", o.optString("tetId"));
				if (t != null && uid.equals(t.optString("tetOperId"))) {
					t.put("tetStatus", o.getString("tetStatus"));
					if (o.has("tetResultDesp")) {
						t.put("tetResultDesp", o.getString("tetResultDesp"));
					}
				}
			}
			return "ok";
		});
		b.on("/interface/mytasklist", (r, s) -> {
			JSONArray out = new JSONArray();
			for (JSONObject w : logs(s, r.get("uid"))) {
				out.put(new JSONObject(w.toString()).put("addate", w.optString("tewAdddate")).put("week", week(w.getString("tewWorkDate")))
						.put("lookPics", pics(s, w)));
			}
			return out.toString();
		});
		b.on("/interface/getwork", (r, s) -> {
			JSONObject w = s.find("works", "tewId", r.get("wid"));
			if (w == null) {
				return "";
			}
			if (r.get("type") != null) {
				// 0: the author's previous (older) log, 1: the next (newer) one; "" past the end.
				List<JSONObject> logs = logs(s, w.getString("tewEmployeeId"));
				int i = logs.indexOf(w) + ("0".equals(r.get("type")) ? 1 : -1);
				return i >= 0 && i < logs.size() ? logs.get(i).getString("tewId") : "";
			}
			JSONObject emp = s.emp(w.getString("tewEmployeeId"));
			JSONObject empl = Store.brief(emp);
			return new JSONObject(w.toString()).put("lookPersonPics", pics(s, w)).put("empl", empl)
					.put("tasks", dayTasks(s, w.getString("tewEmployeeId"), w.getString("tewWorkDate"))).toString();
		});
	}

	/** Today when the day is not given. */
	private static String day(String day) {
		return day == null || day.isEmpty() ? Store.today() : day;
	}

	/** The log of an employee and day, or null. */
	private static JSONObject work(Store s, String uid, String day) {
		for (JSONObject w : s.where("works", "tewEmployeeId", uid)) {
			if (day.equals(w.optString("tewWorkDate"))) {
				return w;
			}
		}
		return null;
	}

	/** An employee's logs, newest day first. */
	private static List<JSONObject> logs(Store s, String uid) {
		List<JSONObject> logs = s.where("works", "tewEmployeeId", uid);
		logs.sort((a, c) -> c.optString("tewWorkDate").compareTo(a.optString("tewWorkDate")));
		return logs;
	}

	/** The executor's tasks whose start..end days cover the day, end dates as yyyy-MM-dd HH:mm:ss. */
	private static JSONArray dayTasks(Store s, String uid, String day) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : s.where("tasks", "tetOperId", uid)) {
			String end = t.optString("tetEndDate");
			String start = t.optString("tetStartDate", end);
			if (end.length() >= 10 && start.length() >= 10 && start.substring(0, 10).compareTo(day) <= 0 && day.compareTo(end.substring(0, 10)) <= 0) {
				out.put(new JSONObject(t.toString()).put("tetEndDate", end.length() == 10 ? end + " 23:59:59" : end));
			}
		}
		return out;
	}

	/** Creates a task of one day (the day of its end date), in progress; gives its id. */
	private static String add(Store s, String by, String to, String name, String desp, String request, String end) throws Exception {
		JSONObject t = new JSONObject().put("tetId", s.nextId("tasks", "tetId")).put("tetEmployeeId", by).put("tetOperId", to);
		t.put("tetName", name).put("tetDesp", desp == null ? "" : desp).put("tetRequest", request == null ? "" : request);
		t.put("tetStatus", "1").put("tetAdddate", Store.now()).put("tetStartDate", end.substring(0, 10) + " 00:00:00").put("tetEndDate", end);
		s.table("tasks").add(t);
		return t.getString("tetId");
	}

	/** The pictures of a log's copied colleagues, joined with ";". */
	private static String pics(Store s, JSONObject w) throws Exception {
		List<String> pics = new ArrayList<>();
		for (String id : w.optString("tewOthers").split(",")) {
			JSONObject e = s.emp(id);
			if (e != null && !e.optString("tePic").isEmpty()) {
				pics.add(e.getString("tePic"));
			}
		}
		return String.join(";", pics);
	}

	private static String week(String day) throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(day));
		return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
