// Part of the stand-in for the app's backend (see Backend): to-dos and targets; serves /interface/todo,
// /interface/deltodo, /interface/todoadd, /interface/send2task, /interface/findPositionDespName,
// /interface/targetlist, /interface/findOneTarget, /interface/addTarget, /interface/targetdeal.
package backend;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** To-dos (table todos), monthly and yearly targets (targets, targetdetails) and the duties of a position. */
final class Targets {

	private Targets() {
	}

	static void register(Backend b) {
		b.on("/interface/todo", (r, s) -> {
			List<JSONObject> open = new ArrayList<>();
			for (JSONObject t : s.where("todos", "ttAdduser", r.get("uid"))) {
				if ("0".equals(t.optString("status"))) {
					open.add(0, t);
				}
			}
			String size = r.get("pageSize");
			int per = size != null && size.matches("[1-9]\\d*") ? Integer.parseInt(size) : Backend.PAGE;
			int from = (r.page("pageNo") - 1) * per;
			return new JSONArray(open.subList(Math.min(from, open.size()), Math.min(from + per, open.size()))).toString();
		});
		b.on("/interface/deltodo", (r, s) -> {
			JSONObject t = todo(s, r.get("uid"), r.get("ttId"));
			if (t == null) {
				return "error";
			}
			s.table("todos").remove(t);
			return t.getString("ttId");
		});
		b.on("/interface/todoadd", (r, s) -> {
			String name = r.get("ttName");
			if (s.emp(r.get("uid")) == null || name == null || name.isEmpty() || name.length() > 20) {
				return "error";
			}
			JSONObject t = new JSONObject();
			t.put("ttId", s.nextId("todos", "ttId"));
			t.put("ttAdduser", r.get("uid"));
			t.put("ttName", name);
			t.put("ttContent", r.get("ttContent") == null ? "" : r.get("ttContent"));
			t.put("ttStartDate", r.get("ttStartDate") == null ? "" : r.get("ttStartDate"));
			t.put("ttAddtime", Store.now());
			t.put("status", "0");
			s.table("todos").add(t);
			return "succ";
		});
		b.on("/interface/send2task", (r, s) -> {
			JSONObject t = todo(s, r.get("uid"), r.get("ttId"));
			if (t == null || !"0".equals(t.optString("status"))) {
				return "error";
			}
			JSONObject task = new JSONObject();
			task.put("tetId", s.nextId("tasks", "tetId"));
			task.put("tetEmployeeId", r.get("uid"));
			task.put("tetOperId", r.get("uid"));
			task.put("tetName", t.getString("ttName"));
			task.put("tetDesp", t.optString("ttContent"));
			task.put("tetRequest", "");
			task.put("tetStatus", "1");
			task.put("tetAdddate", Store.now());
			task.put("tetStartDate", Store.today() + " 00:00:00");
			task.put("tetEndDate", Store.today() + " 23:59:59");
			s.table("tasks").add(task);
			t.put("status", "1");
			return "succ";
		});
		b.on("/interface/findPositionDespName", (r, s) -> {
			JSONObject emp = s.emp(r.get("uid"));
			JSONArray out = new JSONArray();
			String freq = r.get("frequence");
			for (JSONObject d : s.where("duties", "tpId", emp == null ? null : emp.optString("tePositionId"))) {
				// A duty without a frequency is done at any.
				if (freq == null || freq.equals(d.optString("frequence", freq))) {
					out.put(new JSONObject().put("tepddId", d.getString("tepddId")).put("tepddName", d.getString("tepddName"))
							.put("tepddDesp", d.getString("tepddDesp")));
				}
			}
			return out.toString();
		});
		b.on("/interface/targetlist", (r, s) -> {
			String uid = r.get("uid");
			boolean manage = "true".equals(r.get("manage"));
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject t : s.table("targets")) {
				String st = t.getString("ttStatus");
				boolean supervisor = uid != null && uid.equals(supervisor(s, t.getString("ttEmpId")));
				boolean mine;
				if (!manage) {
					mine = t.getString("ttEmpId").equals(uid);
				} else if ("0".equals(r.get("st"))) {
					mine = supervisor && st.equals("0");
				} else {
					mine = !st.equals("0") && !st.equals("3") && (supervisor || t.optString("ttUpExamine").equals(uid));
				}
				if (mine) {
					rows.add(0, summary(s, t));
				}
			}
			return Store.page(rows, r.page("pageNo")).toString();
		});
		b.on("/interface/findOneTarget", (r, s) -> {
			JSONObject t = s.find("targets", "ttId", r.get("tid"));
			if (t == null) {
				return "";
			}
			JSONObject o = summary(s, t);
			JSONArray details = new JSONArray();
			for (JSONObject d : s.where("targetdetails", "ttdTargetId", t.getString("ttId"))) {
				JSONObject od = new JSONObject(d.toString());
				od.remove("ttdTargetId");
				od.remove("ttdPddId");
				JSONArray pd = new JSONArray();
				for (String id : d.optString("ttdPddId").split(",")) {
					JSONObject duty = s.find("duties", "tepddId", id);
					if (duty != null) {
						pd.put(new JSONObject().put("tepddId", id).put("tepddName", duty.getString("tepddName"))
								.put("tepddDesp", duty.getString("tepddDesp")));
					}
				}
				od.put("pdDetails", pd);
				details.put(od);
			}
			o.put("details", details);
			return o.toString();
		});
		b.on("/interface/addTarget", (r, s) -> {
			String uid = r.get("uid");
			JSONObject emp = s.emp(uid);
			String ttId = r.get("ttId");
			JSONObject t = ttId == null ? new JSONObject() : s.find("targets", "ttId", ttId);
			if (emp == null || t == null || ttId != null && !(uid.equals(t.getString("ttEmpId"))
					&& (t.getString("ttStatus").equals("0") || t.getString("ttStatus").equals("3")))) {
				return "error";
			}
			String type = r.get("ttType");
			String month = "2".equals(type) ? r.get("ttMonth") : null;
			for (JSONObject o : s.where("targets", "ttEmpId", uid)) {
				if (o != t && o.getString("ttType").equals(type) && o.getString("ttYear").equals(r.get("ttYear"))
						&& (month == null || month.equals(o.optString("ttMonth")))) {
					return "already";
				}
			}
			if (ttId == null) {
				ttId = s.nextId("targets", "ttId");
				t.put("ttId", ttId);
				t.put("ttEmpId", uid);
				t.put("ttUpExamine", upperReviewer(s, emp));
				s.table("targets").add(t);
			}
			t.put("ttType", type);
			t.put("ttYear", r.get("ttYear"));
			t.put("ttName", r.get("ttName"));
			t.put("ttStatus", "0");
			t.remove("ttMonth");
			if (month != null) {
				t.put("ttMonth", month);
			}
			t.remove("ttComment");
			t.remove("ttCommentEmpl");
			s.table("targetdetails").removeAll(s.where("targetdetails", "ttdTargetId", ttId));
			for (int i = 0; r.get("details[" + i + "].ttdContent") != null; i++) {
				JSONObject d = new JSONObject();
				d.put("ttdId", s.nextId("targetdetails", "ttdId"));
				d.put("ttdTargetId", ttId);
				for (String k : new String[] {"ttdContent", "ttdPercent", "ttdStandard", "ttdStrategy", "ttdPddId"}) {
					if (r.get("details[" + i + "]." + k) != null) {
						d.put(k, r.get("details[" + i + "]." + k));
					}
				}
				s.table("targetdetails").add(d);
			}
			tell(s, supervisor(s, uid), emp.getString("teName") + "提交了" + r.get("ttName") + "，请审核", "5", ttId);
			return "succ";
		});
		b.on("/interface/targetdeal", (r, s) -> {
			String uid = r.get("uid");
			JSONObject t = s.find("targets", "ttId", r.get("tid"));
			if (uid == null || t == null) {
				return "error";
			}
			String owner = t.getString("ttEmpId");
			String name = t.getString("ttName");
			boolean pass = !"1".equals(r.get("sh"));
			String comm = r.get("comm") == null ? "" : r.get("comm");
			switch (t.getString("ttStatus")) {
			case "0":
			case "3":
				if (!uid.equals(supervisor(s, owner)) || uid.equals(owner)) {
					return "error";
				}
				if (pass) {
					t.put("ttStatus", "1");
					t.remove("ttComment");
					tell(s, owner, "你的" + name + "已通过审核，完成后请自评", "6", t.getString("ttId"));
				} else {
					t.put("ttStatus", "3");
					t.put("ttComment", comm);
					tell(s, owner, "你的" + name + "被驳回：" + comm, "10", t.getString("ttId"));
				}
				break;
			case "1":
			case "4":
				if ("1".equals(t.getString("ttStatus")) && uid.equals(supervisor(s, owner)) && !uid.equals(owner)) {
					// the supervisor scores a target still in progress, as a passed score at 5
					scores(s, r.get("json"));
					t.put("ttComment", comm);
					t.put("ttStatus", "6");
					tell(s, t.getString("ttUpExamine"), s.emp(owner).getString("teName") + "的" + name + "已评分，请复核", "8", t.getString("ttId"));
					break;
				}
				if (!uid.equals(owner)) {
					return "error";
				}
				scores(s, r.get("json"));
				if (!comm.isEmpty()) {
					t.put("ttSelfSummary", comm);
				}
				t.put("ttStatus", "5");
				tell(s, supervisor(s, owner), s.emp(owner).getString("teName") + "已完成" + name + "的自评，请评分", "7", t.getString("ttId"));
				break;
			case "5":
				if (!uid.equals(supervisor(s, owner)) || uid.equals(owner)) {
					return "error";
				}
				if (pass) {
					scores(s, r.get("json"));
					t.put("ttComment", comm);
					t.put("ttStatus", "6");
					tell(s, t.getString("ttUpExamine"), s.emp(owner).getString("teName") + "的" + name + "已评分，请复核", "8", t.getString("ttId"));
				} else {
					t.put("ttComment", "Reject_" + comm);
					t.put("ttCommentEmpl", uid);
					t.put("ttStatus", "4");
					tell(s, owner, "你的" + name + "评分被驳回，请重新自评", "6", t.getString("ttId"));
				}
				break;
			case "6":
				if (!uid.equals(t.getString("ttUpExamine")) || uid.equals(owner)) {
					return "error";
				}
				if (pass) {
					scores(s, r.get("json"));
					t.put("ttCommentManager", comm);
					t.put("ttStatus", "2");
					tell(s, owner, "你的" + name + "已考核完成", "10", t.getString("ttId"));
				} else {
					t.put("ttCommentManager", "Reject_" + comm);
					t.put("ttCommentEmpl", uid);
					t.put("ttStatus", "4");
					tell(s, owner, "你的" + name + "评分复核被驳回，请重新自评", "6", t.getString("ttId"));
				}
				break;
			default:
				return "error";
			}
			return "succ";
		});
	}

	/** The open or closed to-do of a user, or null. */
	private static JSONObject todo(Store s, String uid, String ttId) throws JSONException {
		JSONObject t = s.find("todos", "ttId", ttId);
		return t != null && t.getString("ttAdduser").equals(uid) ? t : null;
	}

	/** The supervisor's id of an employee, or null. */
	private static String supervisor(Store s, String teId) throws JSONException {
		JSONObject e = s.emp(teId);
		return e == null || e.optString("teParentId").isEmpty() ? null : e.getString("teParentId");
	}

	/** Who reviews the scores: the supervisor's supervisor, else the company's boss. */
	private static String upperReviewer(Store s, JSONObject emp) throws JSONException {
		String upper = supervisor(s, supervisor(s, emp.getString("teId")));
		if (upper != null) {
			return upper;
		}
		JSONObject company = s.find("companies", "teoId", emp.optString("teTopOrgId"));
		return company == null ? "" : company.optString("bossId");
	}

	/** A target as the list shows it: its own fields and its employee's name and picture. */
	private static JSONObject summary(Store s, JSONObject t) throws JSONException {
		JSONObject o = new JSONObject(t.toString());
		JSONObject e = s.emp(t.getString("ttEmpId"));
		o.put("empl", new JSONObject().put("teName", e == null ? "" : e.getString("teName"))
				.put("tePic", e == null ? "" : e.optString("tePic")));
		return o;
	}

	/** Stores the per-goal fields sent, leaving out the ones not sent. */
	private static void scores(Store s, String json) throws JSONException {
		JSONArray rows = new JSONArray(json == null ? "[]" : json);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject d = s.find("targetdetails", "ttdId", row.optString("ttdId"));
			for (String k : new String[] {"ttdScore", "ttdDesp", "ttdComment"}) {
				if (d != null && row.has(k)) {
					d.put(k, row.getString(k));
				}
			}
		}
	}

	private static void tell(Store s, String to, String text, String jumpType, String ttId) throws JSONException {
		if (to != null && !to.isEmpty()) {
			s.message(to, text, jumpType, ttId);
		}
	}
}
