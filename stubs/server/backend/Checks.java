// Part of the stand-in for the app's backend (see Backend): log checks, assigned tasks, the ranking and points; serves
// /interface/checklist, /interface/checklistall, /interface/getworkcomm, /interface/checkwork,
// /interface/addCheckResult, /interface/addworkcomm, /interface/fromytask, /interface/taskover, /interface/assigntask,
// /interface/toTaskScore, /interface/addScoreOperat, /interface/getRanking.
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Log checks (evaluation and replies), tasks assigned to others, the points ranking and points
 * awards. Evaluation fields on `works` rows: tewCheck (1 表扬, 2 批评, 3 一般), tewModel (1 范本, 2 not),
 * tewCheckResult (guidance), tewCheckEmpId, tewCheckDate. Assigned `tasks` rows carry tetAssignerId (also
 * their creator tetEmployeeId), tetResultType (1 一般, 2 好, 3 差) and tetEvalDesp. Replies live in `workcomms`
 * {twcId, wid, empId, content, createdOn}; points in `scores` {tsId, teId, score, item, date, opId}.
 */
final class Checks {

	private static final String[] STATUS = { "", "进行中", "已完成", "已交付", "执行成功", "执行失败", "任务取消" };
	private static final String[] CHECKS = { "", "表扬", "批评", "一般" };

	private Checks() {
	}

	static void register(Backend b) {
		b.on("/interface/checklist", (r, s) -> list(s, logs(s, r.get("uid"), false), r.page("pageNo")));
		b.on("/interface/checklistall", (r, s) -> list(s, logs(s, r.get("uid"), true), r.page("pageNo")));
		b.on("/interface/getworkcomm", (r, s) -> {
			JSONArray out = new JSONArray();
			for (JSONObject c : s.where("workcomms", "wid", r.get("wid"))) {
				JSONObject e = s.emp(c.getString("empId"));
				out.put(new JSONObject().put("content", c.getString("content")).put("createdOn", c.getString("createdOn"))
						.put("emp", Store.brief(e)));
			}
			return out.toString();
		});
		b.on("/interface/checkwork", (r, s) -> {
			JSONObject w = s.find("works", "tewId", r.get("tewId"));
			String check = r.get("tewCheck");
			JSONObject boss = s.emp(r.get("uid"));
			if (w == null || boss == null || check == null || !check.matches("[123]")) {
				return "error";
			}
			w.put("tewCheck", check).put("tewModel", "1".equals(r.get("tewModel")) ? "1" : "2");
			w.put("tewCheckEmpId", boss.getString("teId")).put("tewCheckDate", Store.now());
			if (r.get("tewCheckResult") != null) {
				w.put("tewCheckResult", r.get("tewCheckResult"));
			}
			s.message(w.getString("tewEmployeeId"), boss.getString("teName") + "点评了你" + w.optString("tewWorkDate") + "的日志："
					+ CHECKS[Integer.parseInt(check)], "4", w.getString("tewId"));
			return next(s, boss.getString("teId"), r.get("from"));
		});
		b.on("/interface/addCheckResult", (r, s) -> {
			JSONObject w = s.find("works", "tewId", r.get("tewId"));
			if (w == null) {
				return "error";
			}
			if (r.get("tewCheckResult") != null) {
				w.put("tewCheckResult", r.get("tewCheckResult"));
			}
			return "succ";
		});
		b.on("/interface/addworkcomm", (r, s) -> {
			JSONObject w = s.find("works", "tewId", r.get("wid"));
			String content = r.get("content");
			if (w == null || s.emp(r.get("uid")) == null || content == null || content.isEmpty()) {
				return "error";
			}
			s.table("workcomms").add(new JSONObject().put("twcId", s.nextId("workcomms", "twcId")).put("wid", w.getString("tewId"))
					.put("empId", r.get("uid")).put("content", content).put("createdOn", Store.now()));
			if (r.get("tewCheckResult") != null) {
				w.put("tewCheckResult", r.get("tewCheckResult"));
			}
			return "succ";
		});
		b.on("/interface/fromytask", (r, s) -> {
			List<JSONObject> rows = s.where("tasks", "tetAssignerId", r.get("uid"));
			rows.sort(Comparator.comparing((JSONObject t) -> Long.parseLong(t.optString("tetId"))).reversed());
			JSONArray page = Store.page(rows, r.page("pageNo"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				out.put(assigned(s, page.getJSONObject(i)));
			}
			return out.toString();
		});
		b.on("/interface/taskover", (r, s) -> {
			JSONObject t = s.find("tasks", "tetId", r.get("tetId"));
			if (t == null || "6".equals(t.optString("tetStatus"))) {
				return "error";
			}
			t.put("tetStatus", "6");
			return "succ";
		});
		b.on("/interface/assigntask", (r, s) -> {
			JSONObject exec = s.emp(r.get("tetOperId"));
			String name = r.get("tetName");
			String start = r.get("tetStartDate");
			String end = r.get("tetEndDate");
			if (s.emp(r.get("uid")) == null || exec == null || name == null || name.isEmpty() || !date(start) || !date(end)
					|| start.compareTo(end) > 0) {
				return "";
			}
			JSONObject t;
			if (r.get("tetId") == null) {
				t = new JSONObject().put("tetId", s.nextId("tasks", "tetId")).put("tetEmployeeId", r.get("uid"))
						.put("tetAssignerId", r.get("uid")).put("tetRequest", "").put("tetStatus", "1").put("tetAdddate", Store.now());
				s.table("tasks").add(t);
			} else {
				t = s.find("tasks", "tetId", r.get("tetId"));
				if (t == null || !r.get("uid").equals(t.optString("tetAssignerId"))) {
					return "";
				}
			}
			t.put("tetOperId", exec.getString("teId")).put("tetName", name).put("tetStartDate", start + " 00:00:00")
					.put("tetEndDate", end + " 23:59:59").put("tetDesp", r.get("tetDesp") == null ? "" : r.get("tetDesp"));
			return "succ";
		});
		b.on("/interface/toTaskScore", (r, s) -> {
			JSONObject t = s.find("tasks", "tetId", r.get("tid"));
			if (t == null || r.get("uid") == null || !r.get("uid").equals(t.optString("tetAssignerId"))) {
				return "";
			}
			if (r.get("tetResultType") != null && r.get("tetResultType").matches("[123]")) {
				t.put("tetResultType", r.get("tetResultType"));
			}
			if (r.get("tetEvalDesp") != null) {
				t.put("tetEvalDesp", r.get("tetEvalDesp"));
			}
			List<JSONObject> rows = s.where("tasks", "tetAssignerId", r.get("uid"));
			rows.sort(Comparator.comparing((JSONObject x) -> Long.parseLong(x.optString("tetId"))).reversed());
			for (JSONObject x : rows) {
				if (x != t && "2".equals(x.optString("tetStatus")) && x.optString("tetResultType").isEmpty()) {
					return assigned(s, x).toString();
				}
			}
			return "succ";
		});
		b.on("/interface/addScoreOperat", (r, s) -> {
			String score = r.get("tsdScore");
			String item = r.get("tsdName");
			String ids = r.get("tsdEmployeeids");
			if (s.emp(r.get("uid")) == null || score == null || !score.matches("\\d{1,6}") || item == null || item.isEmpty()
					|| ids == null) {
				return "error";
			}
			List<JSONObject> emps = new ArrayList<>();
			for (String id : ids.split(",")) {
				if (s.emp(id) == null) {
					return "error";
				}
				emps.add(s.emp(id));
			}
			int signed = "2".equals(r.get("ruleType")) ? -Integer.parseInt(score) : Integer.parseInt(score);
			for (JSONObject e : emps) {
				s.table("scores").add(new JSONObject().put("tsId", s.nextId("scores", "tsId")).put("teId", e.getString("teId"))
						.put("score", String.valueOf(signed)).put("item", item).put("date", Store.now()).put("opId", r.get("uid")));
				e.put("teScore", String.valueOf(Integer.parseInt(e.optString("teScore", "0")) + signed));
			}
			return "succ";
		});
		b.on("/interface/getRanking", (r, s) -> ranking(s, r.get("uid"), r.get("startRow"), r.get("condition")));
	}

	/** Logs newest first: of the user's subordinates, or (all) of every colleague of the user's company. */
	private static List<JSONObject> logs(Store s, String uid, boolean all) throws Exception {
		JSONObject me = s.emp(uid);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject w : s.table("works")) {
			JSONObject author = s.emp(w.optString("tewEmployeeId"));
			if (me != null && author != null && (all ? author.getString("teTopOrgId").equals(me.getString("teTopOrgId"))
					: uid.equals(author.optString("teParentId")))) {
				rows.add(w);
			}
		}
		rows.sort(Comparator.comparing((JSONObject w) -> w.optString("tewWorkDate"))
				.thenComparing(w -> Long.parseLong(w.optString("tewId"))).reversed());
		return rows;
	}

	private static String list(Store s, List<JSONObject> rows, int pageNo) throws Exception {
		JSONArray page = Store.page(rows, pageNo);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			JSONObject w = page.getJSONObject(i);
			JSONObject e = s.emp(w.getString("tewEmployeeId"));
			JSONObject row = new JSONObject();
			for (String k : new String[] { "tewId", "tewDesp", "tewAdddate", "tewWorkDate", "tewCheck" }) {
				if (w.has(k)) {
					row.put(k, w.getString(k));
				}
			}
			out.put(row.put("empl", Store.brief(e)));
		}
		return out.toString();
	}

	/** The id of the next log waiting for this evaluator, in the order the screen came from; "succ" when none. */
	private static String next(Store s, String uid, String from) throws Exception {
		List<JSONObject> waiting = new ArrayList<>();
		if ("message".equals(from)) {
			List<JSONObject> msgs = s.where("messages", "tmReceiver", uid);
			msgs.sort(Comparator.comparing((JSONObject m) -> m.optString("tmAdddate")).reversed());
			for (JSONObject m : msgs) {
				JSONObject w = s.find("works", "tewId", m.optString("tmLookInfo"));
				if ("1".equals(m.optString("jumpType")) && "0".equals(m.optString("tmStatus")) && w != null) {
					waiting.add(w);
				}
			}
		} else {
			waiting = logs(s, uid, "all".equals(from));
		}
		for (JSONObject w : waiting) {
			if (w.optString("tewCheck").isEmpty() && !uid.equals(w.optString("tewEmployeeId"))) {
				return w.getString("tewId");
			}
		}
		return "succ";
	}

	/** An assigned task as ToTaskActivity.getTaskFromJsonObject reads it. */
	private static JSONObject assigned(Store s, JSONObject t) throws Exception {
		JSONObject e = s.emp(t.getString("tetOperId"));
		int status = Integer.parseInt(t.getString("tetStatus"));
		JSONObject o = new JSONObject().put("status", STATUS[status]).put("executor", e.getString("teName"))
				.put("executorEmp", new JSONObject().put("teId", e.getString("teId")).put("tePic", e.getString("tePic")));
		for (String k : new String[] { "tetId", "tetName", "tetStartDate", "tetEndDate", "tetStatus", "tetResultDesp", "tetDesp",
				"tetEvalDesp", "tetResultType" }) {
			if (t.has(k)) {
				o.put(k, t.getString(k));
			}
		}
		return o;
	}

	private static boolean date(String d) {
		try {
			LocalDate.parse(d);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The company's ranking by points recorded in the period, 15 rows from startRow (or the page holding the user). */
	private static String ranking(Store s, String uid, String startRow, String condition) throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate from;
		LocalDate to;
		if ("toyear".equals(condition)) {
			from = today.withDayOfYear(1);
			to = from.plusYears(1);
		} else if ("year".equals(condition)) {
			to = today.withDayOfYear(1);
			from = to.minusYears(1);
		} else if ("month".equals(condition)) {
			to = today.withDayOfMonth(1);
			from = to.minusMonths(1);
		} else if ("week".equals(condition)) {
			to = today.with(DayOfWeek.MONDAY);
			from = to.minusWeeks(1);
		} else {
			return "error";
		}
		JSONObject me = s.emp(uid);
		if (me == null) {
			return "error";
		}
		Map<String, Integer> points = new HashMap<>();
		for (JSONObject p : s.table("scores")) {
			String day = p.getString("date").substring(0, 10);
			if (day.compareTo(from.toString()) >= 0 && day.compareTo(to.toString()) < 0) {
				points.merge(p.getString("teId"), Integer.parseInt(p.getString("score")), Integer::sum);
			}
		}
		List<JSONObject> emps = s.where("employees", "teTopOrgId", me.getString("teTopOrgId"));
		emps.sort(Comparator.comparing((JSONObject e) -> -points.getOrDefault(e.optString("teId"), 0))
				.thenComparing(e -> Long.parseLong(e.optString("teId"))));
		int start = startRow != null && startRow.matches("-?\\d+") ? Math.max(0, Integer.parseInt(startRow))
				: emps.indexOf(me) / Backend.PAGE * Backend.PAGE;
		JSONArray out = new JSONArray();
		for (int i = start; i < emps.size() && i < start + Backend.PAGE; i++) {
			JSONObject e = emps.get(i);
			JSONObject pos = s.find("positions", "tpId", e.optString("tePositionId"));
			out.put(new JSONObject().put("empId", e.getString("teId")).put("teName", e.getString("teName"))
					.put("tePic", e.getString("tePic")).put("position", pos == null ? "" : pos.getString("tpName"))
					.put("pm", String.valueOf(i + 1)).put("score", String.valueOf(points.getOrDefault(e.getString("teId"), 0)))
					.put("totalScore", e.optString("teScore", "0")));
		}
		return out.toString();
	}
}
