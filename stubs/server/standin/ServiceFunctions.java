// Stand-in for the broker's customer-service server: 504/31 (contacts: customer manager, hotline,
// own branch and regional branch, chosen from the customer's mobile), 100/21 (call-back request),
// 504/32 (provinces grouped by region), 504/13 (branches of one province) and 501/17 (sales
// centres), served from regions.tsv, provinces.tsv, branches.tsv, contacts.tsv and salescentres.tsv.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class ServiceFunctions {
	/** Section labels of 504/31 col0; CustomerService keeps only rows whose label equals one of its four. */
	static final String MANAGER = "您的客户经理：", OWN_BRANCH = "您所在的营业部：", AREA_BRANCH = "您所在区域的营业部：";
	/** The hotline label, exactly as the client compares it. */
	static final String HOTLINE = "国信证券客服热线：";

	record Province(int id, int region, String name) {
	}

	record Branch(int id, Province province, String name, String phone, String address, String gps) {
	}

	record Contact(String name, String phone, String address) {
	}

	static final Map<Integer, String> REGIONS = new LinkedHashMap<>();
	static final Map<Integer, Province> PROVINCES = new LinkedHashMap<>();
	static final List<Branch> BRANCHES = new ArrayList<>();
	static final Map<Integer, List<Contact>> MANAGERS = new LinkedHashMap<>();
	static final List<String[]> CENTRES = new ArrayList<>();
	static Contact hotline;

	static {
		for (String[] r : rows("regions.tsv", 2))
			REGIONS.put(Integer.parseInt(r[0].trim()), r[1]);
		for (String[] r : rows("provinces.tsv", 3)) {
			Province p = new Province(Integer.parseInt(r[0].trim()), Integer.parseInt(r[1].trim()), r[2]);
			if (!REGIONS.containsKey(p.region) || PROVINCES.put(p.id, p) != null)
				throw new IllegalStateException("provinces.tsv: unknown region or duplicate id " + p.id);
		}
		for (String[] r : rows("branches.tsv", 6)) {
			Province p = PROVINCES.get(Integer.parseInt(r[1].trim()));
			if (p == null || r[2].contains("(") || !r[5].matches("-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?"))
				throw new IllegalStateException("branches.tsv: unknown province, '(' in name or bad GPS: " + r[0]);
			BRANCHES.add(new Branch(Integer.parseInt(r[0].trim()), p, r[2], r[3], r[4], r[5]));
		}
		for (String[] r : rows("contacts.tsv", 5)) {
			Contact c = new Contact(r[2], r[3], r[4]);
			if (r[0].equals("hotline"))
				hotline = c;
			else if (r[0].equals("manager") && branch(Integer.parseInt(r[1].trim())) != null)
				MANAGERS.computeIfAbsent(Integer.parseInt(r[1].trim()), k -> new ArrayList<>()).add(c);
			else
				throw new IllegalStateException("contacts.tsv: bad kind or unknown branch: " + String.join("|", r));
		}
		for (String[] r : rows("salescentres.tsv", 2)) {
			if (!r[0].matches("\\d{4}"))
				throw new IllegalStateException("salescentres.tsv: org_code of 4 digits expected: " + r[0]);
			CENTRES.add(r);
		}
		if (hotline == null || BRANCHES.isEmpty())
			throw new IllegalStateException("contacts.tsv needs a hotline row and branches.tsv a branch");
	}

	static void register(StandInServer server) {
		server.register(504, 31, ServiceFunctions::contacts);
		server.register(100, 21, ServiceFunctions::callBack);
		server.register(504, 32, req -> Reply.ok(provinces()));
		server.register(504, 13, ServiceFunctions::branches);
		server.register(501, 17, req -> Reply.ok(centres()));
	}

	private static List<String[]> rows(String file, int columns) {
		List<String[]> rows = StandInServer.table(file);
		for (String[] r : rows)
			if (r.length != columns)
				throw new IllegalStateException(file + ": " + columns + " columns expected: " + String.join("|", r));
		return rows;
	}

	static Branch branch(int id) {
		for (Branch b : BRANCHES)
			if (b.id == id)
				return b;
		return null;
	}

	/** A stable hash of the customer's mobile (CRC-32), the same in every run. */
	static long hash(String mobile) {
		CRC32 crc = new CRC32();
		crc.update(mobile.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	/** The customer's own branch: one of all branches, picked by the hash of the mobile. */
	static Branch ownBranch(String mobile) {
		return BRANCHES.get((int) (hash(mobile) % BRANCHES.size()));
	}

	/** The regional branch: the first branch of the own branch's region other than the own one. */
	static Branch areaBranch(Branch own) {
		for (Branch b : BRANCHES)
			if (b.province.region == own.province.region && b != own)
				return b;
		return own;
	}

	/** The customer manager: one of the own branch's managers, picked by the upper bits of the hash. */
	static Contact manager(String mobile, Branch own) {
		List<Contact> list = MANAGERS.get(own.id);
		if (list == null)
			return null;
		Contact c = list.get((int) ((hash(mobile) >>> 16) % list.size()));
		return c.address.isEmpty() ? new Contact(c.name, c.phone, own.address) : c;
	}

	/**
	 * 504/31: label, name, phone, address (all UNICODE). The customer is the session's registered
	 * mobile, else mobile=; with neither only the hotline row comes back.
	 */
	private static Reply contacts(Request req) {
		String mobile = req.session != null && req.session.mobile != null ? req.session.mobile : req.param("mobile", "").trim();
		RecordSet rs = new RecordSet("service.contacts")
				.column(RecordSet.UNICODE, "item", "栏目").column(RecordSet.UNICODE, "name", "名称")
				.column(RecordSet.UNICODE, "tel", "电话").column(RecordSet.UNICODE, "addr", "地址");
		Branch own = mobile.isEmpty() ? null : ownBranch(mobile);
		Contact mgr = own == null ? null : manager(mobile, own);
		if (mgr != null)
			rs.row(MANAGER, mgr.name, mgr.phone, mgr.address);
		rs.row(HOTLINE, hotline.name, hotline.phone, hotline.address);
		if (own != null) {
			Branch area = areaBranch(own);
			rs.row(OWN_BRANCH, own.name, own.phone, own.address);
			rs.row(AREA_BRANCH, area.name, area.phone, area.address);
		}
		return Reply.ok(rs);
	}

	/** 100/21: a call-back request to too=; one row confirming it, an error set when too= is empty or no number. */
	private static Reply callBack(Request req) {
		String too = req.param("too", "").trim();
		if (too.isEmpty())
			return Reply.ok(RecordSet.error("回呼号码为空"));
		if (!too.matches("[0-9+][0-9-]{2,19}"))
			return Reply.ok(RecordSet.error("回呼号码无效"));
		return Reply.ok(new RecordSet("service.callback")
				.column(RecordSet.STRING, "too", "回呼号码").column(RecordSet.UNICODE, "msg", "结果")
				.row(too, "回呼请求已受理，请保持电话畅通。"));
	}

	/** 504/32: province id (INT), region name, province name (UNICODE); by region, then in file order. */
	static RecordSet provinces() {
		RecordSet rs = new RecordSet("service.provinces")
				.column(RecordSet.INT, "provinceid", "省份编号").column(RecordSet.UNICODE, "region", "区域")
				.column(RecordSet.UNICODE, "province", "省份");
		for (Map.Entry<Integer, String> region : REGIONS.entrySet())
			for (Province p : PROVINCES.values())
				if (p.region == region.getKey())
					rs.row(p.id, region.getValue(), p.name);
		return rs;
	}

	/** 504/13: branch id (INT), name, phone, address (UNICODE), GPS "lat,lng" (STRING) of provinceid=. */
	private static Reply branches(Request req) {
		Province p;
		try {
			p = PROVINCES.get(Integer.parseInt(req.param("provinceid", "").trim()));
		} catch (NumberFormatException e) {
			p = null;
		}
		if (p == null)
			return Reply.ok(RecordSet.error("无此省份的营业部信息"));
		RecordSet rs = new RecordSet("service.branches")
				.column(RecordSet.INT, "id", "编号").column(RecordSet.UNICODE, "name", "营业部")
				.column(RecordSet.UNICODE, "tel", "电话").column(RecordSet.UNICODE, "addr", "地址")
				.column(RecordSet.STRING, "gps", "坐标");
		for (Branch b : BRANCHES)
			if (b.province == p)
				rs.row(b.id, b.name, b.phone, b.address, b.gps);
		return Reply.ok(rs);
	}

	/** 501/17: org_name (UNICODE) and org_code (STRING, 4 digits), read by name. */
	static RecordSet centres() {
		RecordSet rs = new RecordSet("service.centres")
				.column(RecordSet.UNICODE, "org_name", "营业部").column(RecordSet.STRING, "org_code", "营业部代码");
		for (String[] c : CENTRES)
			rs.row(c[1], c[0]);
		return rs;
	}
}
