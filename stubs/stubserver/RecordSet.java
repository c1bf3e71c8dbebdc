/*
 * Part of the stub trading server: a stand-in for the firm's trading server, written for this
 * project's tests and its start (see README). It writes the record sets of ../shared/PROTOCOL.md
 * with the JDK alone: little-endian ints, ASCII and UTF-16LE strings, a dynamic area.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One record set: a name, typed columns with titles, and rows of values. */
final class RecordSet {
	private final String info;
	private final List<String> names = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	/**
	 * @param columns "name:type:title" items split by commas; an empty type means 9 (ASCII).
	 */
	RecordSet(String info, String columns) {
		this.info = info;
		for (String column : columns.split(",")) {
			String[] part = column.split(":", -1);
			names.add(part[0]);
			types.add(part.length < 2 || part[1].isEmpty() ? 9 : Integer.parseInt(part[1]));
			titles.add(part.length < 3 ? "" : part[2]);
		}
	}

	/** An error set: one record with one string field, the message. */
	static RecordSet error(String message) {
		return new RecordSet("error", "error:101:").row(message);
	}

	RecordSet row(Object... values) {
		rows.add(values);
		return this;
	}

	private static int width(int type) {
		switch (type) {
		case 1: return 1;
		case 3: return 2;
		case 5: return 8;
		case 9: case 101: case 14: return 8;
		default: return 4;
		}
	}

	private static byte[] fixed(String text, int size, boolean wide) {
		byte[] out = new byte[size];
		byte[] b = text.getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, out, 0, Math.min(b.length, size - (wide ? 2 : 1)));
		return out;
	}

	void writeTo(ByteArrayOutputStream out) {
		int recordSize = 0;
		for (int type : types)
			recordSize += width(type);
		ByteBuffer head = ByteBuffer.allocate(16 + 4 + 60 * names.size() + 4).order(ByteOrder.LITTLE_ENDIAN);
		head.put(fixed(info, 16, false)).putInt(names.size());
		int offset = 0;
		for (int i = 0; i < names.size(); i++) {
			int type = types.get(i);
			head.put(fixed(names.get(i), 16, false)).putInt(type).putInt(width(type)).putInt(offset);
			head.put(fixed(titles.get(i), 32, true));
			offset += width(type);
		}
		head.putInt(rows.size());
		ByteBuffer records = ByteBuffer.allocate(recordSize * rows.size()).order(ByteOrder.LITTLE_ENDIAN);
		ByteArrayOutputStream dyn = new ByteArrayOutputStream();
		for (Object[] row : rows) {
			for (int i = 0; i < names.size(); i++) {
				Object v = row[i];
				switch (types.get(i)) {
				case 1: records.put(((Number) v).byteValue()); break;
				case 3: records.putShort(((Number) v).shortValue()); break;
				case 5: records.putLong(((Number) v).longValue()); break;
				case 9: case 101: case 14:
					byte[] b = types.get(i) == 14 ? (byte[]) v : types.get(i) == 101
							? String.valueOf(v).getBytes(StandardCharsets.UTF_16LE)
							: (v + "\0").getBytes(StandardCharsets.US_ASCII);
					records.putInt(dyn.size()).putInt(b.length);
					dyn.write(b, 0, b.length);
					break;
				default: records.putInt(((Number) v).intValue());
				}
			}
		}
		out.write(head.array(), 0, head.capacity());
		out.write(records.array(), 0, records.capacity());
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dyn.size()).array(), 0, 4);
		out.write(dyn.toByteArray(), 0, dyn.size());
	}
}
