// Part of the stand-in for the app's backend (see Backend): leave and approval requests; serves /interface/leavelist,
// /interface/leaveadd, /interface/myLeaveList, /interface/toLeaveDetail, /interface/leavexamine,
// /interface/exam/examList, /interface/exam/getMyExams, /interface/exam/getExamine, /interface/exam/deal,
// /interface/exam/addgoods, /interface/exam/addwipeout, /interface/exam/addgame.
package backend;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Approval requests: leave (table leaves, TbLeave's fields), office supplies, reimbursement and
 * events (table exams, kind goods/wipeout/game), and their approval steps (table examtasks, one row
 * per step: taskId, executionId = kind.id, uid = approver, name, createTime, done). The steps: the
 * applicant's department manager, then the company's boss.
 */
final class Exams {

	static final String MANAGER = "部门经理审批";
	static final String BOSS = "老板审批";

	private Exams() {
	}

	static void register(Backend b) {
		b.on("/interface/leavelist", (r, s) -> new JSONArray(s.table("leaveTypes")).toString());
		b.on("/interface/leaveadd", (r, s) -> {
			JSONObject emp = s.emp(r.get("uid"));
			if (emp == null) {
				return "error";
			}
			for (JSONObject l : s.where("leaves", "tlEmplId", r.get("uid"))) {
				if ("0".equals(l.optString("tlIsPass"))) {
					return "deny";
				}
			}
			JSONObject l = new JSONObject().put("tlId", s.nextId("leaves", "tlId")).put("tlEmplId", r.get("uid"));
			for (String k : new String[] {"tlJoinEmpl", "tlStartDate", "tlEndDate", "tlDays", "tlTypeId", "tlCause"}) {
				l.put(k, r.get(k) == null ? "" : r.get(k));
			}
			String manager = approver(s, emp, MANAGER);
			l.put("tlAdddate", Store.now()).put("tlStatus", "0").put("tlIsPass", "0").put("tlDepLeader", manager == null ? "" : manager);
			s.table("leaves").add(l);
			l.put("tlIsBoss", BOSS.equals(open(s, emp, "leave." + l.getString("tlId"), MANAGER)) ? "1" : "0");
			return "succ";
		});
		b.on("/interface/myLeaveList", (r, s) -> {
			String uid = r.get("uid");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject l : s.table("leaves")) {
				String exec = "leave." + l.getString("tlId");
				if ("0".equals(r.get("pos")) ? l.getString("tlEmplId").equals(uid)
						: s.where("examtasks", "executionId", exec).stream().anyMatch(t -> t.optString("uid").equals(uid))) {
					rows.add(0, leave(s, l));
				}
			}
			return Store.page(rows, r.page("pageNo")).toString();
		});
		b.on("/interface/toLeaveDetail", (r, s) -> {
			JSONObject t = s.find("examtasks", "taskId", r.get("taskId"));
			String exec = t != null ? t.getString("executionId") : "leave." + r.get("lid");
			JSONObject l = s.find("leaves", "tlId", exec.substring(exec.indexOf('.') + 1));
			if (l == null || !exec.startsWith("leave.")) {
				return "";
			}
			JSONObject out = leave(s, l).put("joinEmpl", empl(s, l.getString("tlJoinEmpl")));
			// To the approver whose step is open, the request is still to be decided.
			if (task(s, exec, r.get("uid")) != null) {
				out.put("tlStatus", "0");
			}
			return out.toString();
		});
		b.on("/interface/leavexamine", (r, s) -> {
			JSONObject l = s.find("leaves", "tlId", r.get("tlId"));
			JSONObject t = l == null ? null : task(s, "leave." + l.getString("tlId"), r.get("uid"));
			boolean boss = t != null && BOSS.equals(t.getString("name"));
			String st = String.valueOf(r.get("tlStatus"));
			if (t == null || !st.matches(boss ? "[34]" : "[12]")) {
				return "error";
			}
			t.put("done", "1");
			String who = boss ? "tlBoss" : "tlDep";
			l.put("tlStatus", st).put(who + "ExamineTime", Store.now());
			if (r.get(who + "Examine") != null) {
				l.put(who + "Examine", r.get(who + "Examine"));
			}
			if (st.equals("2") || st.equals("4")) {
				l.put("tlIsPass", "2");
			} else if (!boss && open(s, s.emp(l.getString("tlEmplId")), "leave." + l.getString("tlId"), BOSS) != null) {
				l.put("tlIsBoss", "1");
			} else {
				l.put("tlIsPass", "1");
			}
			return "succ";
		});
		b.on("/interface/exam/examList", (r, s) -> {
			JSONArray out = new JSONArray();
			for (JSONObject t : s.where("examtasks", "uid", r.get("uid"))) {
				if ("0".equals(t.getString("done"))) {
					out.put(t);
				}
			}
			return out.toString();
		});
		b.on("/interface/exam/getMyExams", (r, s) -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject e : s.where("exams", "uid", r.get("uid"))) {
				if (e.getString("kind").equals(r.get("execution"))) {
					JSONObject row = new JSONObject().put("id", e.get("id")).put("title", e.get("title"))
							.put("createdOn", e.get("createdOn")).put("status", e.get("status"));
					rows.add(0, "wipeout".equals(e.get("kind")) ? row.put("cost", e.get("amount")) : row);
				}
			}
			return Store.page(rows, r.page("pageNo")).toString();
		});
		b.on("/interface/exam/getExamine", (r, s) -> {
			// From the approval list: the task names the request; from my list: the kind and its id.
			JSONObject t = s.find("examtasks", "taskId", r.get("taskId"));
			JSONObject e = exam(s, t != null ? t.getString("executionId") : r.get("executionId") + "." + r.get("id"));
			if (e == null) {
				return "error";
			}
			JSONObject out = new JSONObject(e.toString()).put("empl", empl(s, e.getString("uid")));
			if (s.emp(e.optString("inCharge")) != null) {
				out.put("inChargener", empl(s, e.getString("inCharge")));
			}
			return (t != null ? out.put("taskActivityName", t.get("name")) : out).toString();
		});
		b.on("/interface/exam/deal", (r, s) -> {
			JSONObject e = exam(s, String.valueOf(r.get("executionId")));
			JSONObject t = e == null ? null : task(s, r.get("executionId"), r.get("uid"));
			if (t == null || !t.getString("taskId").equals(r.get("taskId"))) {
				return "error";
			}
			t.put("done", "1");
			String text = r.get("examContent");
			if (text != null) {
				String before = e.getString("examContent");
				e.put("examContent", (before.isEmpty() ? "" : before + "\n") + s.emp(r.get("uid")).getString("teName") + "：" + text);
			}
			if (!"1".equals(r.get("status"))) {
				e.put("status", "2");
			} else if (!MANAGER.equals(t.getString("name")) || open(s, s.emp(e.getString("uid")), r.get("executionId"), BOSS) == null) {
				e.put("status", "1");
			}
			return "succ";
		});
		b.on("/interface/exam/addgoods", (r, s) -> add(s, r, "goods", "title", "remark"));
		b.on("/interface/exam/addwipeout", (r, s) -> add(s, r, "wipeout", "title", "amount", "remark"));
		b.on("/interface/exam/addgame", (r, s) -> add(s, r, "game", "inCharge", "title", "playin", "costTime", "cost", "startTime", "endTime"));
	}

	/** A new request of a kind with the sent fields, pending at its first step. */
	private static String add(Store s, Backend.Req r, String kind, String... keys) throws JSONException {
		JSONObject emp = s.emp(r.get("uid"));
		if (emp == null) {
			return "error";
		}
		JSONObject e = new JSONObject().put("id", s.nextId("exams", "id")).put("kind", kind).put("uid", r.get("uid"))
				.put("createdOn", Store.now()).put("status", "0").put("examContent", "");
		for (String k : keys) {
			e.put(k, r.get(k) == null ? "" : r.get(k));
		}
		s.table("exams").add(e);
		open(s, emp, kind + "." + e.getString("id"), MANAGER);
		return "succ";
	}

	/** The request of an execution id ("goods.12"), or null. */
	private static JSONObject exam(Store s, String exec) {
		JSONObject e = s.find("exams", "id", exec.substring(exec.indexOf('.') + 1));
		return e != null && exec.equals(e.optString("kind") + "." + e.optString("id")) ? e : null;
	}

	/** The open step of an execution that waits for uid, or null. */
	private static JSONObject task(Store s, String exec, String uid) {
		for (JSONObject t : s.where("examtasks", "executionId", exec)) {
			if ("0".equals(t.optString("done")) && t.optString("uid").equals(uid)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Who approves a step of the applicant's request, or null: the department's manager, unless that
	 * is the applicant or the boss (then the boss's step is the only one), then the company's boss.
	 */
	private static String approver(Store s, JSONObject emp, String step) {
		JSONObject company = s.find("companies", "teoId", emp.optString("teTopOrgId"));
		String boss = company == null ? null : company.optString("bossId", null);
		if (BOSS.equals(step)) {
			return boss;
		}
		JSONObject dep = s.find("departments", "toId", emp.optString("teOrgId"));
		String manager = dep == null ? null : dep.optString("managerId", null);
		return manager == null || manager.equals(emp.optString("teId")) || manager.equals(boss) ? null : manager;
	}

	/** Opens the first step from the given one that has an approver; gives its name, or null if none has. */
	private static String open(Store s, JSONObject emp, String exec, String step) throws JSONException {
		for (String st = step; st != null; st = MANAGER.equals(st) ? BOSS : null) {
			String who = approver(s, emp, st);
			if (who != null) {
				s.table("examtasks").add(new JSONObject().put("taskId", s.nextId("examtasks", "taskId")).put("executionId", exec)
						.put("uid", who).put("name", st).put("createTime", Store.now()).put("done", "0"));
				return st;
			}
		}
		return null;
	}

	/** A leave row as the lists answer it, with its applicant. */
	private static JSONObject leave(Store s, JSONObject l) throws JSONException {
		return new JSONObject(l.toString()).put("empl", empl(s, l.getString("tlEmplId")));
	}

	/** An employee as the detail screens read one: name, picture, department and position. */
	private static JSONObject empl(Store s, String teId) throws JSONException {
		JSONObject e = s.emp(teId);
		JSONObject dep = s.find("departments", "toId", e.optString("teOrgId"));
		JSONObject pos = s.find("positions", "tpId", e.optString("tePositionId"));
		return Store.brief(e)
				.put("org", new JSONObject().put("teoName", dep == null ? "" : dep.optString("toName")))
				.put("position", new JSONObject().put("tepName", pos == null ? "" : pos.optString("tpName")));
	}
}
