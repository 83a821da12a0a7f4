/*
 * Gives an int sort key. Kind 0 reads a ReceiptLine2 quantity, and other kinds parse a map's
 * "priority" string after its first character.
 */
package app.pos;

public final class SortKeyExtractor implements java.util.function.ToIntFunction {

	public final int kind;

	public SortKeyExtractor(int kind) {
		this.kind = kind;
	}

	@Override
	public final int applyAsInt(Object o) {
		switch (kind) {
			case 0: 
				{
					return ((app.pos.ReceiptLine2) o).quantity;
				}
			default: 
				return Integer.parseInt(((String) ((java.util.Map) o).get("priority")).substring(1));
		}
	}
}
