/*
 * Runs one main-screen action, chosen by the action code fixed at construction, against the
 * activity it was built with. Each case reads and writes the activity's fields directly and calls
 * its methods. Codes 0 to 27 each have their own case. Code 28 and every other code open the order
 * filter dialog, with true only for 28. Several cases first check activity state, such as login,
 * pending payments, unsynced stock and loading flags. When that state does not hold, they show a
 * toast or do nothing.
 */
package app.pos;

public final class MainActionRunner implements java.lang.Runnable {

	public final int action;

	public final com.jalvalin.pos.MainActivity activity;

	public MainActionRunner(com.jalvalin.pos.MainActivity target, int i) {
		action = i;
		activity = target;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: 
				{
					activity.appUpdater.checkForUpdate(true, false);
					return;
				}
			case 1: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					// Skips the request while syncingTemplate is set. This case sets it just
					// before sending.
					if (!activity.syncingTemplate) {
						// A template sync needs a logged-in employee, device info, an applied
						// catalog with a "store" object and a non-empty merchant id. If any of
						// these is missing, only a toast is shown.
						if (activity.currentEmployee == null || activity.deviceInfo == null || !activity.catalogApplied || activity.catalog == null ||
								activity.catalog.optJSONObject("store") == null || activity.stockSync.merchantId.isEmpty())
							activity.showToast("请先登录并完成门店资料同步，再同步小票模板");
						else {
							app.pos.ApiClient apiClient = activity.apiClient;
							// The incremented templateSyncSeq is stored on the activity and passed
							// to both the request snapshot and the delayed DeferredAction. For
							// example, sequence 4 becomes 5 for both, so they carry the same
							// attempt number.
							long l = activity.templateSyncSeq + 1;
							activity.templateSyncSeq = l;
							app.pos.ReceiptTemplateRequest request = new app.pos.ReceiptTemplateRequest(l, activity.sessionGeneration, activity.buildCacheKey(),
									activity.currentEmployee.optString("id"), activity.stockSync.merchantId, apiClient, apiClient.generation);
							activity.syncingTemplate = true;
							activity.templateMessage = "";
							activity.refreshTemplatePanel();
							app.pos.DeferredAction deferredAction = activity.deferredAction = new app.pos.DeferredAction(activity, l, 0);
							// The DeferredAction is kept in activity.deferredAction and posted to
							// run after 40 seconds.
							activity.mainHandler.postDelayed(deferredAction, 40000L);
							try {
								apiClient.get("/api/pos/receipt-template", new common.ActionRequest(activity, request, 4));
							} catch (java.lang.RuntimeException e) {
								if (activity.isSnapshotCurrent(request))
									activity.setTemplateStatus("模板同步未发出，仍保留已同步的模板，可重试");
							}
						}
					}
					return;
				}
			case 2: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					app.pos.SoundChoiceStore soundChoiceStore = activity.soundChoiceStore;
					// The dialog is built only once a sound file is known.
					if (soundChoiceStore != null && soundChoiceStore.soundFile != null) {
						// Any open dialog is dismissed and cleared first, so alertDialog refers
						// only to the new one.
						if (activity.alertDialog != null) {
							activity.alertDialog.dismiss();
							activity.alertDialog = null;
						}
						String string = activity.soundChoiceStore.choiceKey;
						// The checked row is the index of the current soundChoice in SOUND_IDS. If
						// the choice is absent, indexOf gives -1 and no row starts checked. The
						// choice key is read beforehand and handed to the listener as it was when
						// the dialog opened.
						android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle("选择来单提示音")
								.setSingleChoiceItems(app.pos.NotificationSounds.SOUND_LABELS.toArray(new java.lang.String[0]),
								app.pos.NotificationSounds.SOUND_IDS.indexOf(activity.soundChoiceStore.soundChoice),
								new app.pos.DialogClickListener3(activity, string, 0))
								.setNegativeButton("取消", null).create();
						activity.alertDialog = dialog;
						dialog.setOnDismissListener(new app.pos.DialogDismissListener(activity, dialog, 0));
						activity.alertDialog.show();
						// Fonts are registered on the dialog's decor view after show has run.
						app.pos.FontManager.register(activity.alertDialog.getWindow().getDecorView());
					}
					return;
				}
			case 3: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					// If a preview is already playing, it is only stopped. Otherwise the resident
					// service's player is stopped first so two alerts do not play at once.
					if (activity.previewPlaying && activity.alertSoundPlayer.active)
						activity.stopAlertPreview();
					else {
						// Any running preview is stopped before previewPlaying is set and a new
						// sound starts.
						activity.stopAlertPreview();
						activity.previewPlaying = true;
						if (com.jalvalin.pos.PosResidentService.instance != null) {
							app.pos.SoundPlayer2 player = com.jalvalin.pos.PosResidentService.instance.alertSoundPlayer;
							if (player != null)
								player.stopWithMessage("");
						}
						app.pos.SoundPlayer2 player = activity.alertSoundPlayer;
						// Plays the stored sound choice with its stored repeat count.
						if (player != null && activity.soundChoiceStore != null)
							player.play(activity.soundChoiceStore.soundChoice, activity.soundChoiceStore.repeatCount);
					}
					return;
				}
			case 4: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					// Flips the category panel and redraws the sale screen with true. Case 9
					// redraws with false after clearing the keyword.
					activity.categoriesExpanded = !activity.categoriesExpanded;
					activity.renderSaleScreen(true);
					return;
				}
			case 5: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.cancelPayment();
					return;
				}
			case 6: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.pollPaymentStatus();
					return;
				}
			case 7: 
				{
					com.jalvalin.pos.MainActivity.cancelPaymentIntent(activity);
					return;
				}
			case 8: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.lastScanMode = "douyin";
					activity.openScanner("douyin");
					return;
				}
			case 9: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.keyword = "";
					activity.renderSaleScreen(false);
					return;
				}
			case 10: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					app.pos.FontManager fontManager = activity.fontManager;
					// The font is re-applied from the stored token and font id only after a failed
					// load. The timer is still restarted either way.
					if (fontManager.loadFailed) {
						// loadDeadline is zeroed before applyFont re-reads the font from the saved
						// cursor's token and font id.
						fontManager.loadDeadline = 0L;
						app.pos.SyncCursor syncCursor = fontManager.state;
						fontManager.applyFont(syncCursor.token, syncCursor.fontId);
					}
					activity.cancelFontThemeTask();
					activity.scheduleFontThemePoll();
					return;
				}
			case 11: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					app.pos.SyncCursor cursor = activity.fontManager.state;
					// The font id "system" has no license file. Any other font id maps to
					// fonts/licenses/<fontId>.txt.
					String string = "system".equals(cursor.fontId) ? "" : "fonts/licenses/" + cursor.fontId + ".txt";
					if (string.isEmpty())
						activity.showToast("当前使用系统字体");
					else {
						// try-with-resources closes the asset stream. A missing asset, a read
						// error or the size limit all end in the catch, which shows a toast.
						try (java.io.InputStream inputStream = activity.getAssets().open(string)) {
							java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
							byte[] bs = new byte[4096];
							int i;
							while ((i = inputStream.read(bs)) != -1) {
								// Caps the license text at 65536 bytes, checked before each write
								// and written as a subtraction so the sum cannot overflow. For
								// example, after 61440 bytes a 4096-byte read passes (61440 is not
								// above 61440) and reaches exactly 65536. Any further non-empty
								// read then throws.
								if (byteArrayOutputStream.size() > 65536 - i)
									throw new java.io.IOException("字体许可超出大小限制");
								byteArrayOutputStream.write(bs, 0, i);
							}
							// The bytes are decoded as UTF-8 only after the whole file has been
							// read.
							new app.pos.FontDialogBuilder(activity).setTitle("字体许可 · SIL OFL 1.1")
									.setMessage(byteArrayOutputStream.toString("UTF-8"))
									.setPositiveButton("关闭", null).show();
						} catch (java.io.IOException e) {
							activity.showToast("字体许可暂时无法读取，请在商家后台查看");
						}
					}
					return;
				}
			case 12: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.peripheralManager.showSettingsDialog();
					return;
				}
			case 13: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					android.widget.EditText editText = activity.createInputField("商品名称、规格、条码或编码", 1);
					// Prefills the current keyword and selects it on focus, so typing replaces it.
					// The neutral and positive buttons go to DialogClickListener code 4 and
					// EditTextConfirmListener code 1.
					editText.setText(activity.keyword);
					editText.setSelectAllOnFocus(true);
					android.widget.LinearLayout linearLayout = activity.createColumn(0);
					linearLayout.setPadding(activity.dpToPx(20), activity.dpToPx(12), activity.dpToPx(20), 0);
					linearLayout.addView(editText, new android.widget.LinearLayout.LayoutParams(-1, activity.dpToPx(54)));
					new app.pos.FontDialogBuilder(activity).setTitle("搜索商品").setView(linearLayout)
							.setNegativeButton("取消", null)
							.setNeutralButton("清除搜索", new app.pos.DialogClickListener(activity, 4))
							.setPositiveButton("搜索", new app.pos.EditTextConfirmListener(activity, editText, 1)).show();
					break;
				}
			case 14: 
				{
					activity.loadOrderFeed(false);
					break;
				}
			case 15: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.showLoadingScreen("正在重新连接…");
					activity.loadBootstrap();
					break;
				}
			case 16: 
				{
					com.jalvalin.pos.MainActivity.showSalesReportDialog(activity);
					break;
				}
			case 17: 
				{
					activity.showPurchaseFilterDialog(true);
					break;
				}
			case 18: 
				{
					activity.showPurchaseFilterDialog(false);
					break;
				}
			case 19: 
				{
					activity.loadReportFeed();
					break;
				}
			case 20: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					// A resync runs only if one was flagged, no input is active, an employee is
					// logged in and the activity is not destroyed. The flag is cleared before sync
					// is called.
					if (activity.catalogResyncPending && !activity.hasActiveInput() &&
							activity.currentEmployee != null && !activity.isDestroyed()) {
						activity.catalogResyncPending = false;
						activity.sync(false);
					}
					return;
				}
			case 21: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.setDateRange(1);
					break;
				}
			case 22: 
				{
					activity.applySyncState();
					break;
				}
			case 23: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.switchTab("settings");
					break;
				}
			case 24: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					// Logout is refused in this order: an open payment first, then unsynced stock,
					// which also switches to the inventory tab. Only after both checks is the
					// confirmation shown, and its confirm button uses DialogClickListener code 1.
					if (activity.hasPendingWork()) {
						activity.showToast("请先确认或关闭当前支付单，再退出员工会话。");
						return;
					}
					if (activity.inventorySync.hasUnsynced()) {
						activity.hideKeyboard();
						activity.switchTab("inventory");
						activity.showToast("请等待库存同步完成；如有未同步的商品，请先重试或补全数量再退出。");
						return;
					}
					new app.pos.FontDialogBuilder(activity).setTitle("退出收银端")
							.setMessage("退出后需要重新输入员工登录码。").setNegativeButton("取消", null)
							.setPositiveButton("确认退出", new app.pos.DialogClickListener(activity, 1)).show();
					break;
				}
			case 25: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					activity.updateRefreshButton();
					// Refresh starts only when nothing is loading, no payment is pending or being
					// polled and no payment intent is open. The status and redraw follow only if
					// sync set loading to true.
					if (!activity.loading && !activity.paymentPending && !activity.statusPollInFlight && activity.pendingPaymentIntent == null) {
						activity.sync(false);
						if (activity.loading) {
							activity.setStatus("正在刷新商品与库存…", com.jalvalin.pos.MainActivity.COLOR_WARNING);
							activity.renderSaleScreen(false);
						}
					}
					return;
				}
			case 26: 
				{
					activity.showDeliveryDialog();
					break;
				}
			case 27: 
				{
					com.jalvalin.pos.MainActivity activity = this.activity;
					android.widget.LinearLayout linearLayout2 = activity.createColumn(0);
					linearLayout2.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), 0);
					android.widget.EditText editText = activity.createInputField("开始日期 yyyy-MM-dd", 4);
					android.widget.EditText editText2 = activity.createInputField("结束日期 yyyy-MM-dd", 4);
					android.widget.EditText editText3 = activity.createInputField("取餐码或订单号（选填）", 1);
					// Empty history fields default to the last 30 days in
					// OrderReportCache.SHANGHAI_ZONE: start is today minus 30 days and end is
					// today, both as ISO yyyy-MM-dd strings.
					editText.setText(activity.historyStart.isEmpty() ? java.time.LocalDate.now(app.pos.OrderReportCache.SHANGHAI_ZONE).minusDays(30L).toString() : activity.historyStart);
					editText2.setText(activity.historyEnd.isEmpty() ? java.time.LocalDate.now(app.pos.OrderReportCache.SHANGHAI_ZONE).toString() : activity.historyEnd);
					editText3.setText(activity.historyKeyword);
					linearLayout2.addView(editText, new android.widget.LinearLayout.LayoutParams(-1, activity.dpToPx(48)));
					android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(-1, activity.dpToPx(48));
					activity.setMarginsDp(layoutParams, 0, 8, 0, 0);
					linearLayout2.addView(editText2, layoutParams);
					android.widget.LinearLayout.LayoutParams layoutParams2 = new android.widget.LinearLayout.LayoutParams(-1, activity.dpToPx(48));
					activity.setMarginsDp(layoutParams2, 0, 8, 0, 0);
					linearLayout2.addView(editText3, layoutParams2);
					// The positive button gets a null listener here. The dialog and the three
					// fields are handed to SaveDialogShowListener when the dialog shows, and the
					// dialog is kept in historyQueryDialog.
					android.app.AlertDialog dialog = new app.pos.FontDialogBuilder(activity)
							.setTitle("历史订单 · 单次范围最多 365 天").setView(linearLayout2)
							.setNegativeButton("取消", null).setPositiveButton("查询", null).create();
					activity.historyQueryDialog = dialog;
					dialog.setOnShowListener(new app.pos.SaveDialogShowListener(dialog, editText, editText2, editText3, activity));
					dialog.show();
					break;
				}
			case 28: 
				{
					activity.showOrderFilterDialog(true);
					break;
				}
			default: 
				{
					activity.showOrderFilterDialog(false);
					break;
				}
		}
	}
}
