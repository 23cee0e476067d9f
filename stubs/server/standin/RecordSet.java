// TCRS record-set writer for the stand-in server: builds one set (name, error flag and text, columns,
// rows) in the wire layout of the spec, and concatenates several sets into one reply data part.
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RecordSet {
	public static final int BYTE = 1;
	public static final int SHORT = 2;
	public static final int INT = 3;
	/** u16 length + UTF-8: codes, numbers as text, ASCII-ish text. */
	public static final int STRING = 4;
	/** u16 byte length + UTF-16LE: Chinese text. */
	public static final int UNICODE = 5;
	/** i32 scaled value + u8 unit; pass a BigDecimal or text such as "12.34" (scale = unit). */
	public static final int FLOAT = 6;

	private record Column(int type, String name, String desc, boolean hidden) {
	}

	private final String name;
	private String error;
	private final List<Column> columns = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public RecordSet() {
		this("");
	}

	public RecordSet(String name) {
		this.name = name == null ? "" : name;
	}

	/** A set with the error flag, the text, no columns and no rows. */
	public static RecordSet error(String text) {
		RecordSet rs = new RecordSet();
		rs.error = text == null ? "" : text;
		return rs;
	}

	public RecordSet column(int type, String name, String desc) {
		return column(type, name, desc, false);
	}

	public RecordSet column(int type, String name, String desc, boolean hidden) {
		if (type < BYTE || type > FLOAT)
			throw new IllegalArgumentException("bad column type " + type);
		columns.add(new Column(type, name, desc == null ? "" : desc, hidden));
		return this;
	}

	/** One value per column, in column order; null writes 0 or "". */
	public RecordSet row(Object... values) {
		if (values.length != columns.size())
			throw new IllegalArgumentException(values.length + " values for " + columns.size() + " columns");
		rows.add(values.clone());
		return this;
	}

	public int rowCount() {
		return rows.size();
	}

	public byte[] toBytes() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		str(o, name.getBytes(StandardCharsets.UTF_8));
		o.write(error == null ? 0 : 1);
		str(o, (error == null ? "" : error).getBytes(StandardCharsets.UTF_8));
		List<Column> cols = error == null ? columns : List.of();
		le16(o, cols.size());
		for (Column c : cols) {
			o.write(c.type);
			str(o, c.name.getBytes(StandardCharsets.UTF_8));
			str(o, c.desc.getBytes(StandardCharsets.UTF_8));
			o.write(c.hidden ? 1 : 0);
		}
		List<Object[]> rs = error == null ? rows : List.of();
		le32(o, rs.size());
		for (Object[] r : rs) {
			for (int i = 0; i < r.length; i++)
				value(o, cols.get(i), r[i]);
		}
		ByteArrayOutputStream set = new ByteArrayOutputStream(o.size() + 4);
		le32(set, o.size() + 4);
		set.writeBytes(o.toByteArray());
		return set.toByteArray();
	}

	public static byte[] concat(RecordSet... sets) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (RecordSet rs : sets)
			o.writeBytes(rs.toBytes());
		return o.toByteArray();
	}

	private static void value(ByteArrayOutputStream o, Column c, Object v) {
		switch (c.type) {
		case BYTE -> o.write(integer(c, v, -128, 255));
		case SHORT -> le16(o, integer(c, v, Short.MIN_VALUE, 0xFFFF));
		case INT -> le32(o, integer(c, v, Integer.MIN_VALUE, Integer.MAX_VALUE));
		case STRING -> str(o, text(v).getBytes(StandardCharsets.UTF_8));
		case UNICODE -> str(o, text(v).getBytes(StandardCharsets.UTF_16LE));
		default -> {
			BigDecimal d = v == null ? BigDecimal.ZERO
					: v instanceof BigDecimal b ? b : new BigDecimal(v.toString().trim());
			if (d.scale() < 0)
				d = d.setScale(0);
			if (d.scale() > 255 || d.unscaledValue().bitLength() > 31)
				throw new IllegalArgumentException("column " + c.name + ": float out of range " + v);
			le32(o, d.unscaledValue().intValue());
			o.write(d.scale());
		}
		}
	}

	private static int integer(Column c, Object v, long min, long max) {
		long n = v == null ? 0 : v instanceof Number x ? x.longValue() : Long.parseLong(v.toString().trim());
		if (n < min || n > max)
			throw new IllegalArgumentException("column " + c.name + ": value out of range " + v);
		return (int) n;
	}

	private static String text(Object v) {
		return v == null ? "" : v.toString();
	}

	private static void str(ByteArrayOutputStream o, byte[] b) {
		if (b.length > 0xFFFF)
			throw new IllegalArgumentException("string longer than 65535 bytes");
		le16(o, b.length);
		o.writeBytes(b);
	}

	private static void le16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >>> 8);
	}

	private static void le32(ByteArrayOutputStream o, int v) {
		le16(o, v);
		le16(o, v >>> 16);
	}
}
