package app.pos;

public final class SortKeyExtractor implements java.util.function.ToIntFunction {

	public final int 字段码;

	public SortKeyExtractor(int before) {
		字段码 = before;
	}

	@Override
	public final int applyAsInt(Object o) {
		switch (字段码) {
			case 0: 
				{
					return ((app.pos.ReceiptLine2) o).state;
				}
			default: 
				// Drops the first character of "priority" and parses the rest, so "P3" gives 3. A
				// missing or non-numeric value throws.
				return Integer.parseInt(((String) ((java.util.Map) o).get("priority")).substring(1));
		}
	}
}
