/*
 * Compares two rows for sorting, chosen by kind. Kind 0 reads its sort key from the MainActivity
 * passed as context, and the other kind uses the Collator passed as context for locale-aware name
 * order.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kind 0 orders product report rows by the activity's productSortKey. The other kind orders maps by
 * productName with the given Collator.
 */
public final class SortComparator implements Comparator {
	public final int kind; public final Object context;

	public SortComparator(int kind, Object context) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public final int compare(Object previous, Object following) {
		switch (kind) {
			case 0: {
				JSONObject left = (JSONObject) previous; JSONObject right = (JSONObject) following;
				int result;
				switch (((MainActivity) context).productSortKey) {
					case "amount":
						// amount puts the largest netCents first by swapping the operands.
						result = Long.compare(right.optLong("netCents"), left.optLong("netCents")); break;
					// cover sorts ascending by days of cover, and a row without daysCover counts
					// as infinity and so sorts last.
					case "cover": result = Double.compare(left.optDouble("daysCover", Double.POSITIVE_INFINITY),
							right.optDouble("daysCover", Double.POSITIVE_INFINITY)); break;
					case "slow":
						// slow puts rows with stock above 0 first, then the lowest net quantity
						// first. For example, stock 5 with quantity 1 comes before stock 5 with
						// quantity 3, and both come before stock 0.
						result = Boolean.compare(right.optDouble("currentStock") > 0, left.optDouble("currentStock") > 0);
						if (result == 0) result = Double.compare(left.optDouble("netQuantity"), right.optDouble("netQuantity"));
						break;
					// Any other key sorts by net quantity, highest first.
					default: result = Double.compare(right.optDouble("netQuantity"), left.optDouble("netQuantity"));
				}
				// Ties fall back to the SKU id.
				if (result == 0) result = left.optString("skuId").compareTo(right.optString("skuId"));
				return result;
			}
			default: {
				Map left = (Map) previous; Map right = (Map) following; return ((Collator) context).compare(left.get("productName"), right.get("productName"));
			}
		}
	}

}
