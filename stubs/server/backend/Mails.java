// Part of the stand-in for the app's backend (see Backend): the general manager's mailbox; serves /interface/sendmail,
// /interface/mailist, /interface/maildel, /interface/mailboxinfo, /interface/mailboxdeal, /interface/mailboxjl,
// /interface/mailboxdealist, /interface/mailboxiapai.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The general manager's mailbox. Letters in `mails` {id, title, mailType (1-4), background, content, accessories,
 * empId (writer), receiveId (the general manager: companies.gmId of the writer's company), dealContent, assess,
 * status (0 未处理, 1 处理中, 2 已处理, 3 暂不处理), createdOn, xpId (the colleague it was handed to), hidden
 * (teIds, comma separated, who deleted it from their list)}; handling records in `maildeals` {id, mid, empId,
 * dealType (2 下派, 3 处理), content, createdOn}. The receiver and the one it was handed to may deal with a letter.
 */
final class Mails {

	private static final String[] STATUS = { "未处理", "处理中", "已处理", "暂不处理" };
	/** Award points and the label kept as the letter's assess: the texts of the app's mailbox_jl_* strings. */
	private static final String[][] AWARDS = { { "50", "非常好，奖励50积分" }, { "20", "好，奖励20积分" }, { "10", "一般，奖励10积分" } };

	private Mails() {
	}

	static void register(Backend b) {
		b.on("/interface/sendmail", (r, s) -> {
			JSONObject me = s.emp(r.get("uid"));
			JSONObject company = me == null ? null : s.find("companies", "teoId", me.getString("teTopOrgId"));
			String type = r.get("mailType");
			if (company == null || s.emp(company.optString("gmId")) == null || type == null || !type.matches("[1-4]")
					|| empty(r.get("title")) || empty(r.get("background")) || empty(r.get("content"))) {
				return "error";
			}
			JSONObject m = new JSONObject().put("id", s.nextId("mails", "id")).put("title", r.get("title")).put("mailType", type)
					.put("background", r.get("background")).put("content", r.get("content")).put("accessories", "")
					.put("empId", me.getString("teId")).put("receiveId", company.getString("gmId")).put("dealContent", "")
					.put("assess", "").put("status", "0").put("createdOn", Store.now()).put("xpId", "").put("hidden", "");
			s.table("mails").add(m);
			s.message(m.getString("receiveId"), me.getString("teName") + "给总经理信箱写了一封信：" + r.get("title"), "3", m.getString("id"));
			return new JSONObject().put("succ", "succ").toString();
		});
		b.on("/interface/mailist", (r, s) -> {
			String uid = r.get("uid");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject m : s.table("mails")) {
				if (sees(m, uid) && !Arrays.asList(m.getString("hidden").split(",")).contains(uid)) {
					rows.add(m);
				}
			}
			rows.sort(Comparator.comparing((JSONObject m) -> Long.parseLong(m.optString("id"))).reversed());
			JSONArray page = Store.page(rows, r.page("pageNo"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject m = page.getJSONObject(i);
				out.put(mail(s, m).put("receiver", new JSONObject().put("teName", s.emp(m.getString("receiveId")).getString("teName"))));
			}
			return out.toString();
		});
		b.on("/interface/maildel", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			if (m == null || !sees(m, r.get("uid"))) {
				return "error";
			}
			m.put("hidden", m.getString("hidden") + "," + r.get("uid"));
			return "succ";
		});
		b.on("/interface/mailboxinfo", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			if (m == null || !sees(m, r.get("uid"))) {
				return "";
			}
			return mail(s, m).put("canDeal", deals(m, r.get("uid")) ? "1" : "0")
					.put("haveXp", String.valueOf(records(s, m, "2").size())).toString();
		});
		b.on("/interface/mailboxdeal", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			String status = r.get("status");
			if (m == null || !deals(m, r.get("uid")) || status == null || !status.matches("[123]") || empty(r.get("content"))) {
				return "error";
			}
			m.put("status", status).put("dealContent", r.get("content"));
			record(s, m, r.get("uid"), "3", r.get("content"));
			return "succ";
		});
		b.on("/interface/mailboxjl", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			if (m == null || !deals(m, r.get("uid")) || !m.getString("assess").isEmpty()) {
				return "error";
			}
			for (String[] award : AWARDS) {
				if (award[0].equals(r.get("score"))) {
					JSONObject writer = s.emp(m.getString("empId"));
					m.put("assess", award[1]);
					s.table("scores").add(new JSONObject().put("tsId", s.nextId("scores", "tsId")).put("teId", writer.getString("teId"))
							.put("score", award[0]).put("item", "总经理信箱奖励：" + m.getString("title")).put("date", Store.now())
							.put("opId", r.get("uid")));
					writer.put("teScore", String.valueOf(Integer.parseInt(writer.optString("teScore", "0")) + Integer.parseInt(award[0])));
					return "succ";
				}
			}
			return "error";
		});
		b.on("/interface/mailboxdealist", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			JSONArray out = new JSONArray();
			if (m != null) {
				for (JSONObject d : s.where("maildeals", "mid", m.getString("id"))) {
					JSONObject e = s.emp(d.getString("empId"));
					out.put(new JSONObject(d.toString()).put("emp", Store.brief(e)));
				}
			}
			return out.toString();
		});
		b.on("/interface/mailboxiapai", (r, s) -> {
			JSONObject m = s.find("mails", "id", r.get("id"));
			JSONObject to = s.emp(r.get("xp2id"));
			if (m == null || !deals(m, r.get("uid")) || to == null || empty(r.get("xpCon"))) {
				return "error";
			}
			if (!records(s, m, "2").isEmpty()) {
				return "already";
			}
			m.put("xpId", to.getString("teId"));
			record(s, m, r.get("uid"), "2", r.get("xpCon"));
			s.message(to.getString("teId"), s.emp(r.get("uid")).getString("teName") + "给你下派了一封总经理信箱的信：" + m.getString("title"),
					"3", m.getString("id"));
			return "succ";
		});
	}

	private static boolean empty(String v) {
		return v == null || v.isEmpty();
	}

	/** The writer, the receiver and the one it was handed to see a letter. */
	private static boolean sees(JSONObject m, String uid) throws JSONException {
		return uid != null && (uid.equals(m.getString("empId")) || deals(m, uid));
	}

	private static boolean deals(JSONObject m, String uid) throws JSONException {
		return uid != null && (uid.equals(m.getString("receiveId")) || uid.equals(m.getString("xpId")));
	}

	private static List<JSONObject> records(Store s, JSONObject m, String dealType) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject d : s.where("maildeals", "mid", m.getString("id"))) {
			if (dealType.equals(d.getString("dealType"))) {
				out.add(d);
			}
		}
		return out;
	}

	private static void record(Store s, JSONObject m, String uid, String dealType, String content) throws JSONException {
		s.table("maildeals").add(new JSONObject().put("id", s.nextId("maildeals", "id")).put("mid", m.getString("id")).put("empId", uid)
				.put("dealType", dealType).put("content", content).put("createdOn", Store.now()));
	}

	/** A letter as the app reads it: its fields, the status label and the writer. */
	private static JSONObject mail(Store s, JSONObject m) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : new String[] { "id", "title", "mailType", "background", "content", "accessories", "empId", "receiveId",
				"dealContent", "assess", "status", "createdOn" }) {
			out.put(k, m.getString(k));
		}
		JSONObject writer = s.emp(m.getString("empId"));
		return out.put("statusText", STATUS[Integer.parseInt(m.getString("status"))])
				.put("emp", Store.brief(writer));
	}
}
