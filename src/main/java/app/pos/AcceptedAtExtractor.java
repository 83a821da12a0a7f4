/*
 * Reads an order's acceptedAt value, keyed by the request id, from one of two sources chosen by
 * kind: a bare JSONObject, or the items of a ProductAnalysisStore.
 */
package app.pos;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class AcceptedAtExtractor implements ToLongFunction {
	public final int kind; public final Object source;

	public AcceptedAtExtractor(int kind, Object source) {
		this.kind = kind;
		this.source = source;
	}

	@Override public final long applyAsLong(Object requestId) {
		switch (kind) {
			// Kind 0 requires an entry for the id to be present in the object.
			case 0: return ((JSONObject) source).optJSONObject((String) requestId).optLong("acceptedAt");
			default: {
				ProductAnalysisStore store = (ProductAnalysisStore) source;
				// Here an id with no entry gives 0 instead.
				return ((JSONObject) store.items).optJSONObject((String) requestId) == null ? 0L
						: ((JSONObject) store.items).optJSONObject((String) requestId).optLong("acceptedAt");
			}
		}
	}

}
