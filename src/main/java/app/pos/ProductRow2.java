/*
 * Builds one reusable inventory list row and binds a product SKU to it. The constructor creates
 * the view tree once and wires the listeners. bind fills the row from a ProductRow, reloads the
 * image only when its inputs change, and syncs the stock field with the activity's inventory
 * tracker. register and unregister, driven by bind and RowAttachListener, keep the activity's
 * per-SKU lookup maps pointing at this row while it is bound and attached. The binding flag is
 * true while bind writes the input, so the text watcher ignores those writes.
 */
package app.pos;

import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;

public final class ProductRow2 {
	/**
	 * The SKU row currently shown; null until the first bind, and used as the key for every
	 * activity map entry.
	 */
	public ProductRow boundItem;
	public final TextView nameView;
	public final TextView stockView;
	public final Button shelfButton;
	public final TextView actionView;
	public final EditText stockInput;
	public final LinearLayout container;
	public final FrameLayout imageFrame;
	public final TextView emojiView;
	public final ImageView imageView;
	public boolean binding;
	public final MainActivity activity;
	/**
	 * Inputs of the last image load; bind compares them so it does not reload the same image on
	 * every rebind.
	 */
	public String lastCoverImage;
	public String lastBaseUrl;
	public String lastSignature;

	public ProductRow2(MainActivity activity) {
		this.activity = activity;
		this.lastCoverImage = "";
		this.lastBaseUrl = "";
		this.lastSignature = "";
		container = new LinearLayout(activity);
		// The container's tag holds this row, so code that has only the view can reach it.
		container.setTag(this);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setPadding(activity.dpToPx(14), activity.dpToPx(9), activity.dpToPx(14), activity.dpToPx(9));
		container.setBackground(activity.createBadgeDrawable(-1, 13, 1, MainActivity.COLOR_DIVIDER));
		imageFrame = new FrameLayout(activity);
		imageFrame.setBackground(activity.createBadgeDrawable(MainActivity.COLOR_BACKGROUND, 8, 0, MainActivity.COLOR_BACKGROUND));
		imageFrame.setClipToOutline(true);
		imageFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		int i3 = MainActivity.COLOR_TEXT;
		emojiView = activity.createLabel("🥖", 26, i3, false);
		emojiView.setGravity(Gravity.CENTER);
		// The emoji label is added before the image view, so it sits beneath it and stays visible
		// until a bitmap is set.
		imageFrame.addView(emojiView, new FrameLayout.LayoutParams(-1, -1));
		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		imageFrame.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout.LayoutParams imageFrameParams = new LinearLayout.LayoutParams(activity.dpToPx(56), activity.dpToPx(56));
		activity.setMarginsDp(imageFrameParams, 0, 0, 10, 0);
		container.addView(imageFrame, imageFrameParams);
		nameView = activity.createLabel("", 13, i3, true);
		container.addView(nameView, new LinearLayout.LayoutParams(0, activity.dpToPx(48), 2.0f));
		stockView = activity.createLabel("", 11, MainActivity.COLOR_MUTED, false);
		container.addView(stockView, new LinearLayout.LayoutParams(0, activity.dpToPx(48), 2.0f));
		shelfButton = activity.createSmallButton("", false, new DispatchRunnable(3, this));
		shelfButton.setTextSize(11.0f);
		LinearLayout.LayoutParams shelfParams = new LinearLayout.LayoutParams(activity.dpToPx(132), activity.dpToPx(54));
		activity.setMarginsDp(shelfParams, 6, 0, 6, 0);
		container.addView(shelfButton, shelfParams);
		actionView = activity.createLabel("", 12, MainActivity.COLOR_GREEN, true);
		actionView.setGravity(Gravity.CENTER_VERTICAL);
		actionView.setOnClickListener(new ClickHandler(1, this));
		container.addView(actionView, new LinearLayout.LayoutParams(activity.dpToPx(126), activity.dpToPx(54)));
		stockInput = activity.createInputField("库存", 2);
		stockInput.setSingleLine(true);
		stockInput.setSelectAllOnFocus(true);
		// 6 is the Done IME action, which EditorActionHandler receives.
		stockInput.setImeOptions(6);
		container.addView(stockInput, new LinearLayout.LayoutParams(activity.dpToPx(110), activity.dpToPx(48)));
		stockInput.addTextChangedListener(new MultiTextWatcher(0, this));
		stockInput.setOnFocusChangeListener(new FocusChangeHandler(this));
		stockInput.setOnEditorActionListener(new EditorActionHandler(1, this));
		// Attach and detach drive register and unregister, so a row that leaves the window also
		// leaves the activity maps.
		container.addOnAttachStateChangeListener(new RowAttachListener(this));
	}

	public final void bind(ProductRow row) {
		MainActivity mainActivity = this.activity;
		String coverImage = row.productJson.optString("coverImage");
		String productId = mainActivity.apiClient.baseUrl;
		String signature = mainActivity.buildCacheKey();
		ProductRow previousRow = this.boundItem;
		// The image reloads when there was no previous item, the product JSON is a different
		// object, or the cover image, the productId value (the client's baseUrl) or the cache
		// signature differs from the last load.
		boolean needsImageRefresh = previousRow == null || previousRow.productJson != row.productJson
				|| !this.lastCoverImage.equals(coverImage) || !this.lastBaseUrl.equals(productId)
				|| !this.lastSignature.equals(signature);
		// Moving to another SKU first hides the keyboard if the old input had focus, then removes
		// this row's map entries under the old SKU before boundItem changes.
		if (this.boundItem != null && !this.boundItem.skuId.equals(row.skuId)) {
			EditText input = this.stockInput;
			if (input.hasFocus()) {
				this.activity.hideKeyboard();
			}
			unregister();
		}
		this.boundItem = row;
		// binding stays true until the input has been rewritten below, so MultiTextWatcher skips
		// those changes.
		this.binding = true;
		// The tracker returns its state for this SKU given the server stock; its text is what the
		// input should show.
		StockEntryState state = mainActivity.inventorySync.setStock(
				row.skuId, row.skuJson.optInt("stock"));
		String emoji = this.boundItem.productJson.optString("emoji").trim();
		TextView emojiView = this.emojiView;
		String displayEmoji = emoji.isEmpty() ? "🥖" : emoji;
		emojiView.setText(displayEmoji);
		int frameColor;
		// An unknown color name or malformed hex string falls back to the background color.
		try {
			frameColor = Color.parseColor(this.boundItem.productJson.optString("color"));
		} catch (IllegalArgumentException ignored) {
			frameColor = MainActivity.COLOR_BACKGROUND;
		}
		View imageFrame = this.imageFrame;
		imageFrame.setBackground(mainActivity.createBadgeDrawable(frameColor, 8, 0, frameColor));
		this.imageView.setContentDescription(
				this.boundItem.productJson.optString("name") + "，" +
				this.boundItem.skuJson.optString("name") + "，商品图片");
		// The last-load fields are updated before load, so the next bind compares against this
		// request.
		if (needsImageRefresh) {
			this.lastCoverImage = coverImage;
			this.lastBaseUrl = productId;
			this.lastSignature = signature;
			mainActivity.imageLoader.load(this.imageView, coverImage, productId);
		}
		this.nameView.setText(this.boundItem.productJson.optString("name") + "\n"
				+ this.boundItem.skuJson.optString("name")
				+ (this.boundItem.productJson.optBoolean("enabled", true)
				&& this.boundItem.skuJson.optBoolean("enabled", true) ? "" : "（已停用）"));
		String lastUser = this.boundItem.skuJson.optString("lastInventoryBy");
		String lastInventoryAt = this.boundItem.skuJson.optString("lastInventoryAt");
		String lastMaintained;
		// An empty or whitespace-only timestamp shows as never maintained.
		if (lastInventoryAt == null || lastInventoryAt.codePoints().allMatch(Character::isWhitespace)) {
			lastMaintained = "从未维护";
		} else {
			// 一天内显示相对时间，其余或无法解析时显示格式化后的时间
			lastMaintained = null;
			try {
				Instant instant;
				// Tries an ISO instant such as one ending in Z first, then an offset form such as
				// +08:00; if both fail, the formatted-time fallback below is used.
				try {
					instant = Instant.parse(lastInventoryAt);
				} catch (Exception parseFailure) {
					instant = OffsetDateTime.parse(lastInventoryAt).toInstant();
				}
				long elapsed = System.currentTimeMillis() - instant.toEpochMilli();
				// Under an hour shows whole minutes, at least 1 (e.g. 150000 ms gives 2); a future
				// time has a negative elapsed and also shows 1. Under a day shows whole hours
				// (e.g. 7200000 ms gives 2). A day or more leaves lastMaintained null.
				if (elapsed < 3600000L) {
					lastMaintained = Math.max(1L, elapsed / 60000L) + " 分钟前";
				} else if (elapsed < 86400000L) {
					lastMaintained = elapsed / 3600000L + " 小时前";
				}
			} catch (Exception ignored) {
			}
			// Null here means the time is a day or more old or could not be parsed.
			if (lastMaintained == null) {
				lastMaintained = DateFormats.formatMinute(lastInventoryAt);
			}
		}
		this.stockView.setText("最后维护：" + lastMaintained
				+ (lastUser.isEmpty() ? "" : "\n操作人：" + lastUser));
		int shelfLifeDays = this.boundItem.productJson.optInt("shelfLifeDays");
		Button shelfButton = this.shelfButton;
		// Visibility 0 shows and 8 hides the button (View.VISIBLE and View.GONE), so only a
		// positive shelf life gets a button.
		shelfButton.setVisibility(shelfLifeDays > 0 ? 0 : 8);
		shelfButton.setText(mainActivity.describeShelfLife(this.boundItem.skuId, shelfLifeDays));
		// The action label's tag carries whether both the product and the SKU are enabled, for
		// later reading.
		this.actionView.setTag(Boolean.valueOf(this.boundItem.productJson.optBoolean("enabled", true)
				&& this.boundItem.skuJson.optBoolean("enabled", true)));
		EditText input = this.stockInput;
		// The text is replaced only when the field lacks focus, so typing in progress is kept.
		// Filters are cleared first so the old length limit cannot cut a longer stored text.
		if (!input.hasFocus() && !input.getText().toString().equals(state.text)) {
			input.setFilters(new InputFilter[0]);
			input.setText(state.text);
		}
		// The limit is at least 6 characters and grows to fit the current text; e.g. a 7-character
		// value allows 7.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Math.max(6, state.text.length()))});
		this.binding = false;
		// register runs after boundItem is set, so the activity maps get this row under the new
		// SKU.
		register();
		MainActivity.updateSyncStatus(this.activity, this.boundItem.skuId, state);
	}

	/**
	 * Puts this row's views into the activity's per-SKU maps, replacing whatever row was
	 * registered for that SKU.
	 */
	public final void register() {
		if (boundItem == null) return;
		MainActivity activity = this.activity;
		activity.stockRows.put(this.boundItem.skuId, this);
		activity.stockBadgeViews.put(this.boundItem.skuId, this.actionView);
		activity.itemViews.put(this.boundItem.skuId, this.stockView);
		int shelfLifeDays = this.boundItem.productJson.optInt("shelfLifeDays");
		Button shelfButton = this.shelfButton;
		HashMap couponMap = activity.shelfLifeButtons;
		// The shelf-life button entry is removed only when it is this row's button, so another
		// row's button for the SKU is left in place.
		if (shelfLifeDays > 0) {
			couponMap.put(this.boundItem.skuId, shelfButton);
		} else if (couponMap.get(this.boundItem.skuId) == shelfButton) {
			couponMap.remove(this.boundItem.skuId);
		}
	}

	public final void unregister() {
		// Removes entries only while this row still owns the SKU in stockRows, so a detached row
		// cannot remove a later row's entries for the same SKU.
		if (this.boundItem != null && this.activity.stockRows.get(this.boundItem.skuId) == this) {
			this.activity.stockRows.remove(this.boundItem.skuId);
			this.activity.stockBadgeViews.remove(this.boundItem.skuId);
			this.activity.itemViews.remove(this.boundItem.skuId);
			this.activity.shelfLifeButtons.remove(this.boundItem.skuId);
		}
	}
}
