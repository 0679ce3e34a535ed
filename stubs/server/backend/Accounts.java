// Part of the stand-in for the app's backend (see Backend): sign-on and registration; serves /interface/login,
// /reg/checkcpname, /interface/regist, /interface/userinf, /interface/findAllEmpsByCom.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-on, registration and the user record. */
final class Accounts {

	private Accounts() {
	}

	static void register(Backend b) {
		b.on("/interface/login", (r, s) -> {
			JSONObject emp = s.find("employees", "teLoginName", r.get("username"));
			if (emp == null || !emp.optString("tePwd").equals(r.get("pwd"))) {
				return "用户名或密码错误";
			}
			return "succ:" + s.user(emp);
		});
		b.on("/reg/checkcpname", (r, s) -> {
			JSONArray out = new JSONArray();
			String typed = r.get("cpName") == null ? "" : r.get("cpName");
			for (JSONObject c : s.table("companies")) {
				if (c.getString("teoName").startsWith(typed)) {
					out.put(new JSONObject().put("teoName", c.getString("teoName")));
				}
			}
			return out.toString();
		});
		b.on("/interface/regist", (r, s) -> {
			String login = r.get("teLoginName");
			if (login == null || login.isEmpty() || r.get("pwd") == null) {
				return "error";
			}
			if (s.find("employees", "teLoginName", login) != null) {
				return "该账号已注册";
			}
			JSONObject company = s.find("companies", "teoName", r.get("cpName"));
			if (company == null) {
				return "公司不存在";
			}
			JSONObject emp = new JSONObject();
			emp.put("teId", s.nextId("employees", "teId"));
			emp.put("teName", r.get("teName") == null ? login : r.get("teName"));
			emp.put("teLoginName", login);
			emp.put("tePwd", r.get("pwd"));
			emp.put("tePic", "");
			emp.put("teScore", "0");
			emp.put("teTopOrgId", company.getString("teoId"));
			emp.put("teOrgId", "");
			emp.put("tePositionId", "");
			emp.put("teParentId", "");
			emp.put("teSex", "1".equals(r.get("teSex")) ? "男" : "0".equals(r.get("teSex")) ? "女" : "");
			emp.put("tePhone", r.get("tePhone") == null ? "" : r.get("tePhone"));
			s.table("employees").add(emp);
			return "succ";
		});
		b.on("/interface/userinf", (r, s) -> {
			JSONObject emp = s.emp(r.get("id"));
			return emp == null ? "" : s.user(emp).toString();
		});
		// WorkmateActivity's list: the user's colleagues in the company, as it reads them.
		b.on("/interface/findAllEmpsByCom", (r, s) -> {
			JSONObject me = s.emp(r.get("uid"));
			JSONArray out = new JSONArray();
			for (JSONObject e : s.where("employees", "teTopOrgId", me == null ? null : me.getString("teTopOrgId"))) {
				if (!e.get("teId").equals(me.get("teId"))) {
					out.put(Store.brief(e));
				}
			}
			return out.toString();
		});
	}
}
