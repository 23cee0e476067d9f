// Stand-in for the broker's news server: 504/11 (a news column, or one item), 504/15 (a list of
// titles), 504/16 (one item's text), 504/17 (new-issue news of some codes), and the news marks
// that 31000/1 adds to a quote, all taken from the items of news.tsv, dated relative to the
// current trading day.
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class NewsFunctions {
	record Item(int id, int daysAgo, String time, String column, List<String> codes, String title, String[] text) {
		/** Concerns code (code.exchid, or a bare code matching either form). */
		boolean concerns(String code) {
			for (String c : codes)
				if (c.equals(code) || c.startsWith(code + ".") || code.startsWith(c + "."))
					return true;
			return false;
		}
	}

	static final List<Item> ITEMS = new ArrayList<>();
	static {
		for (String[] r : StandInServer.table("news.tsv"))
			ITEMS.add(new Item(Integer.parseInt(r[0]), Integer.parseInt(r[1]), r[2], r[3],
					r[4].isEmpty() ? List.of() : Arrays.asList(r[4].split(",")), r[5], r[6].split("\\\\n")));
		ITEMS.sort(Comparator.comparingInt((Item i) -> i.daysAgo).thenComparing(i -> i.time, Comparator.reverseOrder()));
	}

	static void register(StandInServer server) {
		server.register(504, 11, NewsFunctions::column);
		server.register(504, 15, NewsFunctions::list);
		server.register(504, 16, req -> Reply.ok(text(item(req.param("newsid")), null)));
		server.register(504, 17, NewsFunctions::newIssues);
	}

	/** The date of an item: daysAgo trading days before the current trading day. */
	static LocalDate date(Item i) {
		LocalDate d = QuoteModel.now(QuoteModel.clock()).day();
		for (int k = 0; k < i.daysAgo; k++)
			d = QuoteModel.tradingOnOrBefore(d.minusDays(1));
		return d;
	}

	static Item item(String id) {
		for (Item i : ITEMS)
			if (String.valueOf(i.id).equals(id))
				return i;
		return null;
	}

	/** A code parameter, or null when it names nothing ("" or the text "null"). */
	static String code(Request req, String name) {
		String c = req.param(name, "").trim();
		return c.isEmpty() || c.equals("null") ? null : c;
	}

	/** One paragraph a row: for each item its title and date, then its paragraphs. */
	static RecordSet text(Item only, List<Item> items) {
		RecordSet rs = new RecordSet("news.text").column(RecordSet.UNICODE, "text", "内容");
		for (Item i : only != null ? List.of(only) : items) {
			rs.row(i.title + "  " + date(i) + " " + i.time);
			for (String p : i.text)
				rs.row(p);
		}
		if (rs.rowCount() == 0)
			rs.row("暂无资讯");
		return rs;
	}

	/** 504/11: the item id=, or the items of column lmdm= that concern stockcode= or ofcode=. */
	private static Reply column(Request req) {
		Item one = item(req.param("id"));
		if (one != null)
			return Reply.ok(text(one, null));
		String code = code(req, "stockcode") != null ? code(req, "stockcode") : code(req, "ofcode");
		List<Item> items = new ArrayList<>();
		for (Item i : ITEMS)
			if (i.column.equals(req.param("lmdm", "")) && (code == null || i.concerns(code)))
				items.add(i);
		return Reply.ok(text(null, items));
	}

	/** 504/15: id and title of the items of column lmdm= (all columns when absent), offset=, count=. */
	private static Reply list(Request req) {
		String column = req.param("lmdm", "");
		int offset = Integer.parseInt(req.param("offset", "0")), count = Integer.parseInt(req.param("count", "100"));
		RecordSet rs = new RecordSet("news.list").column(RecordSet.INT, "id", "编号").column(RecordSet.UNICODE, "title", "标题");
		int n = 0;
		for (Item i : ITEMS) {
			if (!column.isEmpty() && !i.column.equals(column))
				continue;
			if (n >= offset && n < offset + count)
				rs.row(i.id, i.title);
			n++;
		}
		return Reply.ok(rs);
	}

	/** 504/17: new-issue news (column xgzx) that concerns one of stkcode= (',' or '|' separated), or all of it. */
	private static Reply newIssues(Request req) {
		String codes = code(req, "stkcode");
		List<Item> items = new ArrayList<>();
		for (Item i : ITEMS) {
			if (!i.column.equals("xgzx"))
				continue;
			boolean hit = codes == null;
			for (String c : codes == null ? new String[0] : codes.split("[,|]"))
				hit |= !c.isBlank() && i.concerns(c.trim());
			if (hit)
				items.add(i);
		}
		return Reply.ok(text(null, items));
	}

	/**
	 * The news marks of a quote: the items of the security dated on the shown day up to its last
	 * minute slot, one row each (date, slot, id, time, title, column, market, type, code, name).
	 */
	static RecordSet marks(QuoteModel.Security s, QuoteModel.Now now) {
		RecordSet rs = new RecordSet("quote.news")
				.column(RecordSet.STRING, "date", "日期").column(RecordSet.INT, "slot", "分钟")
				.column(RecordSet.INT, "id", "编号").column(RecordSet.STRING, "time", "时间")
				.column(RecordSet.UNICODE, "title", "标题").column(RecordSet.STRING, "lmdm", "栏目")
				.column(RecordSet.SHORT, "exchid", "市场").column(RecordSet.SHORT, "type", "类型")
				.column(RecordSet.STRING, "code", "代码").column(RecordSet.UNICODE, "name", "名称");
		for (Item i : ITEMS) {
			int slot = slot(i.time);
			if (date(i).equals(now.day()) && slot >= 0 && slot < now.slots() && i.concerns(s.code() + "." + s.exchid()))
				rs.row(now.day().format(DateTimeFormatter.BASIC_ISO_DATE), slot, i.id, i.time, i.title, i.column,
						s.exchid(), s.index() ? 2 : 1, s.code(), s.name());
		}
		return rs;
	}

	/** The minute slot of "HH:MM" in the trading day, or -1 outside it. */
	static int slot(String time) {
		for (int k = 0; k < QuoteModel.SLOTS; k++)
			if (QuoteModel.slotTime(k).equals(time))
				return k;
		return -1;
	}
}
