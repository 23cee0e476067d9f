// Stand-in for the broker's quote server: functions 31000/1 (one quote with its minute series,
// daily bars and news marks), 31000/3 (ranking), 31000/4 (quote list and one-code lookup), 31000/5 (world indices),
// 100/31 (a sector's stocks), 100/32 (sector list) and 100/33 (sector ranking), all computed by
// QuoteModel from the universe files. Quote sets have one column per requested field id, in order.
package standin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class QuoteFunctions {
	/** What QuoteList asks for; used when a 31000/1 request names no fields. */
	static final String QUOTE_FIELDS = "1|2|3|4|11|13|14|15|16|17|18|32|29|30|50|51|52|53|54|55|56|57|58|59"
			+ "|70|71|72|73|74|75|76|77|78|79";
	/** What the lists ask for; used when a list request names no fields. */
	static final String LIST_FIELDS = "3|4|11|13|14|15|16|17|18|21|50|70|1|20|6";
	static final String BAD_RANKING = "不支持的排序组合";
	private static final int DAY_BARS = 60, MA_MAX = 30;

	private final QuoteModel model;

	private QuoteFunctions(QuoteModel model) {
		this.model = model;
	}

	static void register(StandInServer server) {
		QuoteFunctions f = new QuoteFunctions(new QuoteModel());
		server.register(31000, 1, f::quote);
		server.register(31000, 3, f::ranking);
		server.register(31000, 4, f::list);
		server.register(31000, 5, f::world);
		server.register(100, 31, f::sectorStocks);
		server.register(100, 32, f::sectorList);
		server.register(100, 33, f::sectorRanking);
	}

	/**
	 * 31000/1: "quote" (one row), "quote.min" (the day's minutes so far), "quote.day" (60 daily bars),
	 * "quote.news" (the day's news marks).
	 */
	private Reply quote(Request req) {
		String[] fields = fields(req, QUOTE_FIELDS);
		RecordSet quote = quoteSet(fields);
		RecordSet min = new RecordSet("quote.min")
				.column(RecordSet.STRING, "time", "时间")
				.column(RecordSet.FLOAT, "price", "价格")
				.column(RecordSet.FLOAT, "avg", "均价")
				.column(RecordSet.INT, "volume", "成交量(股)");
		RecordSet day = new RecordSet("quote.day")
				.column(RecordSet.INT, "date", "日期")
				.column(RecordSet.FLOAT, "open", "开盘")
				.column(RecordSet.FLOAT, "high", "最高")
				.column(RecordSet.FLOAT, "low", "最低")
				.column(RecordSet.FLOAT, "close", "收盘")
				.column(RecordSet.INT, "volume", "成交量(股)")
				.column(RecordSet.FLOAT, "ma5", "MA5")
				.column(RecordSet.FLOAT, "ma10", "MA10")
				.column(RecordSet.FLOAT, "ma30", "MA30");
		RecordSet news = new RecordSet("quote.news");
		QuoteModel.Security s = model.find(req.param("code"));
		if (s != null) {
			QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
			news = NewsFunctions.marks(s, now);
			int n = DAY_BARS + MA_MAX - 1, last = n - 1;
			QuoteModel.History h = model.history(s, now.day(), n);
			quote.row(cells(fields, h.quote(last, now.slots())));
			QuoteModel.Day d = h.day(last);
			double value = 0;
			long vol = 0;
			for (int k = 0; k < now.slots(); k++) {
				vol += d.volume()[k];
				value += (double) d.volume()[k] * d.price()[k];
				min.row(QuoteModel.slotTime(k), cents(d.price()[k]), cents(Math.round(value / vol)), clamp(d.volume()[k]));
			}
			long[] closes = h.close.clone();
			closes[last] = d.price()[now.slots() - 1];
			DateTimeFormatter ymd = DateTimeFormatter.BASIC_ISO_DATE;
			for (int i = n - DAY_BARS; i < n; i++) {
				long[] bar = h.bar(i, i == last ? now.slots() : QuoteModel.SLOTS);
				day.row(Integer.parseInt(h.date[i].format(ymd)), cents(bar[0]), cents(bar[1]), cents(bar[2]),
						cents(bar[3]), clamp(bar[4]), ma(closes, i, 5), ma(closes, i, 10), ma(closes, i, 30));
			}
		}
		return Reply.ok(quote, min, day, news);
	}

	/** 31000/3: market, class, type (sort field), direct (1 ascending, 0 descending), offset, count. */
	private Reply ranking(Request req) {
		String market = head(req.param("market"), "1|2"), cls = head(req.param("class"), "3");
		String type = head(req.param("type"), "21"), direct = head(req.param("direct"), "0");
		Predicate<QuoteModel.Security> inMarket = switch (market) {
		case "1" -> s -> s.exchid() == 1;
		case "2" -> s -> s.exchid() == 2;
		case "1|2", "2|1" -> s -> true;
		default -> null;
		};
		Set<String> classes = switch (cls) {
		case "3", "100" -> Set.of("A");
		case "101" -> Set.of("B");
		case "6" -> Set.of("bond");
		case "4" -> Set.of("fund", "ofund");
		case "103" -> Set.of("ofund");
		case "5" -> Set.of("warrant");
		default -> null;
		};
		int sort = type.matches("[0-9]{1,3}") ? Integer.parseInt(type) : -1;
		if (inMarket == null || classes == null || !sortable(sort) || !direct.matches("[01]"))
			return Reply.ok(RecordSet.error(BAD_RANKING));
		QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
		List<QuoteModel.Quote> rows = new ArrayList<>();
		for (QuoteModel.Security s : model.securities) {
			if (inMarket.test(s) && classes.contains(s.cls()))
				rows.add(model.quote(s, now));
		}
		Comparator<QuoteModel.Quote> by = Comparator.comparingLong(q -> raw(q, sort));
		rows.sort((direct.equals("1") ? by : by.reversed()).thenComparing(q -> q.sec().id()));
		int offset = Math.max(0, number(req.param("offset"), 0)), count = Math.max(0, Math.min(200, number(req.param("count"), 20)));
		String[] fields = fields(req, LIST_FIELDS);
		RecordSet rs = quoteSet(fields);
		for (int i = offset; i < rows.size() && i < offset + count; i++)
			rs.row(cells(fields, rows.get(i)));
		return Reply.ok(rs);
	}

	/** 31000/4: one row per known code of code=A|B|... (code.exchid, bare code or pinyin), in that order. */
	private Reply list(Request req) {
		String[] fields = fields(req, LIST_FIELDS);
		Set<QuoteModel.Security> found = new LinkedHashSet<>();
		for (String c : req.param("code", "").split("[|,]")) {
			QuoteModel.Security s = model.find(c);
			if (s != null)
				found.add(s);
		}
		QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
		RecordSet rs = quoteSet(fields);
		for (QuoteModel.Security s : found)
			rs.row(cells(fields, model.quote(s, now)));
		return Reply.ok(rs);
	}

	/** 31000/5: world indices, 11 columns read as text by the client; col 10 is region and state. */
	private Reply world(Request req) {
		RecordSet rs = new RecordSet("world")
				.column(RecordSet.UNICODE, "name", "名称")
				.column(RecordSet.FLOAT, "last", "最新")
				.column(RecordSet.FLOAT, "change", "涨跌")
				.column(RecordSet.FLOAT, "pct", "涨幅%")
				.column(RecordSet.FLOAT, "open", "今开")
				.column(RecordSet.FLOAT, "high", "最高")
				.column(RecordSet.FLOAT, "low", "最低")
				.column(RecordSet.FLOAT, "pct5", "5日涨幅%")
				.column(RecordSet.FLOAT, "pct20", "20日涨幅%")
				.column(RecordSet.FLOAT, "ytd", "年初至今%")
				.column(RecordSet.UNICODE, "info", "地区/状态");
		LocalDateTime at = QuoteModel.clock();
		for (QuoteModel.World w : model.world) {
			QuoteModel.Now now = QuoteModel.now(w, at);
			QuoteModel.History h = model.history(w.sec(), now.day(), 21);
			QuoteModel.Quote q = h.quote(20, now.slots());
			LocalDate yearEnd = LocalDate.of(now.day().getYear() - 1, 12, 31);
			String state = now.slots() < QuoteModel.SLOTS ? "交易中" : "已收盘";
			rs.row(w.sec().name(), cents(q.last()), cents(q.change()), cents(q.changePct()), cents(q.open()),
					cents(q.high()), cents(q.low()), cents(pct(q.last(), h.close[15])), cents(pct(q.last(), h.close[0])),
					cents(pct(q.last(), model.close(w.sec(), yearEnd))), w.region() + " " + state + " " + now.day());
		}
		return Reply.ok(rs);
	}

	/** 100/31: the requested fields of the stocks of sector=<id> / sectorcode=<code>. */
	private Reply sectorStocks(Request req) {
		QuoteModel.Sector sector = model.sector(req.param("sector"), req.param("sectorcode"));
		if (sector == null)
			return Reply.ok(RecordSet.error("无此板块"));
		String[] fields = fields(req, LIST_FIELDS);
		QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
		RecordSet rs = quoteSet(fields);
		for (QuoteModel.Security s : model.securities) {
			if (!s.index() && s.sector().equals(sector.code()))
				rs.row(cells(fields, model.quote(s, now)));
		}
		return Reply.ok(rs);
	}

	/** 100/32: sector id, sector code, name. */
	private Reply sectorList(Request req) {
		RecordSet rs = new RecordSet("sector")
				.column(RecordSet.STRING, "sector", "板块编号")
				.column(RecordSet.STRING, "sectorcode", "板块代码")
				.column(RecordSet.UNICODE, "name", "板块名称");
		for (QuoteModel.Sector s : model.sectors)
			rs.row(s.id(), s.code(), s.name());
		return Reply.ok(rs);
	}

	/** 100/33: sectors by their index's change %, highest first; "code"/"exchid" name the index. */
	private Reply sectorRanking(Request req) {
		RecordSet rs = new RecordSet("sector.rank")
				.column(RecordSet.UNICODE, "name", "板块名称")
				.column(RecordSet.FLOAT, "pct", "涨幅%")
				.column(RecordSet.FLOAT, "price", "现价")
				.column(RecordSet.INT, "reserved", "保留")
				.column(RecordSet.FLOAT, "prev", "昨收")
				.column(RecordSet.STRING, "code", "指数代码")
				.column(RecordSet.SHORT, "exchid", "市场");
		QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
		Map<QuoteModel.Sector, QuoteModel.Quote> quotes = new HashMap<>();
		for (QuoteModel.Sector s : model.sectors)
			quotes.put(s, model.quote(s.index(), now));
		List<QuoteModel.Sector> sectors = new ArrayList<>(model.sectors);
		sectors.sort(Comparator.comparingLong(s -> -quotes.get(s).changePct()));
		for (QuoteModel.Sector s : sectors) {
			QuoteModel.Quote q = quotes.get(s);
			rs.row(s.name(), cents(q.changePct()), cents(q.last()), 0, cents(q.prev()), s.index().code(), s.index().exchid());
		}
		return Reply.ok(rs);
	}

	// ---- quote columns ----------------------------------------------------------------------------

	/** The field ids of field= (empty ids skipped), or of the default list. */
	private static String[] fields(Request req, String def) {
		String f = req.param("field", "");
		List<String> ids = new ArrayList<>();
		for (String id : (f.isBlank() ? def : f).split("\\|")) {
			if (!id.isBlank())
				ids.add(id.trim());
		}
		return ids.toArray(new String[0]);
	}

	private static int id(String field) {
		return field.matches("[0-9]{1,4}") ? Integer.parseInt(field) : -1;
	}

	/** Prices, amounts and ratios; the rest are SHORT (1, 2), STRING (3), UNICODE (4) or INT. */
	private static boolean isFloat(int f) {
		return f == 11 || f >= 13 && f <= 18 || f == 20 || f == 21 || f == 29 || f == 30 || f == 32
				|| (f >= 50 && f <= 58 || f >= 70 && f <= 78) && f % 2 == 0;
	}

	/** Numeric fields a ranking can sort by. */
	private static boolean sortable(int f) {
		return isFloat(f) || f >= 51 && f <= 59 || f >= 71 && f <= 79;
	}

	private static final String[] BOOK = { "一", "二", "三", "四", "五" };

	private static String desc(int f) {
		return switch (f) {
		case 1 -> "市场";
		case 2 -> "类型";
		case 3 -> "代码";
		case 4 -> "名称";
		case 11 -> "昨收";
		case 13 -> "今开";
		case 14 -> "最高";
		case 15 -> "最低";
		case 16 -> "最新";
		case 17 -> "总手";
		case 18 -> "成交额";
		case 20 -> "涨跌";
		case 21 -> "涨幅%";
		case 29 -> "委比%";
		case 30 -> "量比";
		case 32 -> "均价";
		default -> f >= 50 && f <= 59 ? "买" + BOOK[(f - 50) / 2] + (f % 2 == 0 ? "价" : "量")
				: f >= 70 && f <= 79 ? "卖" + BOOK[(f - 70) / 2] + (f % 2 == 0 ? "价" : "量") : "";
		};
	}

	private static RecordSet quoteSet(String[] fields) {
		RecordSet rs = new RecordSet("quote");
		for (String field : fields) {
			int f = id(field);
			String name = f == 1 ? "exchid" : f == 3 ? "code" : "f" + field;
			int type = f == 1 || f == 2 ? RecordSet.SHORT : f == 3 ? RecordSet.STRING : f == 4 ? RecordSet.UNICODE
					: isFloat(f) ? RecordSet.FLOAT : RecordSet.INT;
			rs.column(type, name, desc(f));
		}
		return rs;
	}

	private static Object[] cells(String[] fields, QuoteModel.Quote q) {
		Object[] row = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			int f = id(fields[i]);
			row[i] = f == 3 ? q.sec().code() : f == 4 ? q.sec().name()
					: f == 17 || f == 18 ? BigDecimal.valueOf(clamp(raw(q, f)))
					: isFloat(f) ? cents(raw(q, f)) : (Object) clamp(raw(q, f));
		}
		return row;
	}

	/** The value of a numeric field: cents or hundredths for FLOAT unit 2, lots (17) or yuan otherwise. */
	private static long raw(QuoteModel.Quote q, int f) {
		return switch (f) {
		case 1 -> q.sec().exchid();
		case 2 -> q.sec().index() ? 2 : 1;
		case 11 -> q.prev();
		case 13 -> q.open();
		case 14 -> q.high();
		case 15 -> q.low();
		case 16 -> q.last();
		case 17 -> q.volume() / 100;
		case 18 -> q.amount();
		case 20 -> q.change();
		case 21 -> q.changePct();
		case 29 -> q.weibi();
		case 30 -> q.liangbi();
		case 32 -> q.avg();
		default -> f >= 50 && f <= 59 ? (f % 2 == 0 ? q.bidPrice()[(f - 50) / 2] : q.bidSize()[(f - 51) / 2])
				: f >= 70 && f <= 79 ? (f % 2 == 0 ? q.askPrice()[(f - 70) / 2] : q.askSize()[(f - 71) / 2]) : 0;
		};
	}

	// ---- helpers ----------------------------------------------------------------------------------

	private static BigDecimal cents(long v) {
		return BigDecimal.valueOf(v, 2);
	}

	private static int clamp(long v) {
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}

	/** Mean of the closes of the n bars up to i, in cents, rounded half up. */
	private static BigDecimal ma(long[] closes, int i, int n) {
		long sum = 0;
		for (int j = i - n + 1; j <= i; j++)
			sum += closes[j];
		return cents(Math.round(sum / (double) n));
	}

	/** Change from base to last in hundredths of a percent. */
	private static long pct(long last, long base) {
		return Math.round((last - base) * 10000.0 / base);
	}

	/** The value before a '^' ("2^沪市" -> "2"), trimmed; def when absent or empty. */
	private static String head(String v, String def) {
		if (v == null)
			return def;
		int caret = v.indexOf('^');
		v = (caret >= 0 ? v.substring(0, caret) : v).trim();
		return v.isEmpty() ? def : v;
	}

	private static int number(String v, int def) {
		try {
			return v == null || v.isBlank() ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
