package com.jalvalin.pos;

import util.PaymentCodes;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer2;
import app.pos.NotificationSounds;
import app.pos.ApiClient;
import app.pos.AppUpdater;
import app.pos.MapCache;
import app.pos.ProductEntry;
import app.pos.AmountMapper;
import app.pos.ResidentMode;
import app.pos.FontManager;
import app.pos.SafeJsonObject;
import app.pos.PaymentCallback2;
import app.pos.FilteredResponseCallback;
import app.pos.PaymentCallback;
import app.pos.UiStyle;
import app.pos.ActivityTimerTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class MainActivity extends Activity {

  public final void refreshAlertSoundPanel() {
    if (soundChoiceStore != null && !isDestroyed()) {
      SoundPlayer2 player = paymentSession;
      // Preview mode ends as soon as the player is no longer playing, so the preview button falls
      // back to its idle label.
      boolean playing = player != null && player.active;
      if (!playing) {
        previewPlaying = false;
      }
      TextView soundLabel = soundNameView;
      String empty = "";
      if (soundLabel != null) {
        String note = soundChoiceStore.loadError;
        String playerStatus;
        if (player == null) {
          playerStatus = "";
        } else {
          playerStatus = player.message;
        }
        StringBuilder builder = new StringBuilder("\u5f53\u524d\uff1a");
        String soundKey = soundChoiceStore.soundChoice;
        // SOUND_LABELS is indexed in parallel with SOUND_IDS, so the two lists must stay in the same order.
        int index = NotificationSounds.SOUND_IDS.indexOf(NotificationSounds.sanitize(soundKey));
        soundLabel.setText(builder.append((String) NotificationSounds.SOUND_LABELS.get(index)).append(" \u00b7 ")
            .append(soundChoiceStore.repeatCount == 3 ? "\u8fde\u54cd 3 \u58f0" : "\u54cd 1 \u58f0")
            .append(note.isEmpty() ? "" : "\n".concat(note)).append(playerStatus.isEmpty() ? "" : "\n".concat(playerStatus))
            .toString());
      }
      TextView volumeLabel = soundStatusView;
      if (volumeLabel != null) {
        StringBuilder builder = new StringBuilder("\u4f7f\u7528\u7cfb\u7edf\u591a\u5a92\u4f53\u901a\u9053\uff0c\u5e94\u7528\u5185\u97f3\u91cf 100%\u3002");
        String volumeText;
        try {
          // "audio" is the string value of Context.AUDIO_SERVICE.
          AudioManager audioManager = (AudioManager) getSystemService("audio");
          if (audioManager != null) {
            volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\uff1a" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                + " / " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + (audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ? "\uff0c\u5df2\u9759\u97f3" : empty)
                + "\uff08\u4ec5\u8bfb\u53d6\uff0c\u4fdd\u6301\u4e0d\u53d8\uff09";
          } else {
            volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\u6682\u4e0d\u53ef\u8bfb\u53d6\uff1b\u5e73\u677f\u7cfb\u7edf\u97f3\u91cf\u4fdd\u6301\u4e0d\u53d8\u3002";
          }
        } catch (RuntimeException exception) {
          volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\u6682\u4e0d\u53ef\u8bfb\u53d6\uff1b\u5e73\u677f\u7cfb\u7edf\u97f3\u91cf\u4fdd\u6301\u4e0d\u53d8\u3002";
        }
        volumeLabel.setText(builder.append(volumeText).toString());
      }
      View chooseButton = chooseSoundButton;
      if (chooseButton != null) {
        // All sound controls stay disabled while there is no sound-choice file.
        chooseButton.setEnabled(soundChoiceStore.soundFile != null);
        TextView chooseLabel = chooseSoundButton;
        String soundKey = soundChoiceStore.soundChoice;
        int index = NotificationSounds.SOUND_IDS.indexOf(NotificationSounds.sanitize(soundKey));
        chooseLabel.setText("\u9009\u62e9\u63d0\u793a\u97f3\uff1a" + (String) NotificationSounds.SOUND_LABELS.get(index));
      }
      View previewButton = previewSoundButton;
      if (previewButton != null) {
        previewButton.setEnabled(soundChoiceStore.soundFile != null);
        previewSoundButton.setText(previewPlaying && playing ? "\u505c\u6b62\u8bd5\u542c" : "\u8bd5\u542c\u6765\u5355\u63d0\u793a\u97f3");
      }
      RadioGroup group = ringCountGroup;
      if (group != null) {
        // Suppress the change listener while the checked state is set programmatically.
        ignoreRadioChanges = true;
        // Any repeat count other than 3 is shown as a single ring.
        group.check(soundChoiceStore.repeatCount == 3 ? tripleRingId : singleRingId);
        for (int i = 0; i < ringCountGroup.getChildCount(); i++) {
          ringCountGroup.getChildAt(i).setEnabled(soundChoiceStore.soundFile != null);
        }
        ignoreRadioChanges = false;
      }
    }
  }

  public final void openScanner(String mode) {
    Intent intent = new Intent(this, ScannerActivity.class);
    intent.putExtra("mode", mode);
    // The scan result comes back to onActivityResult under request code 809.
    startActivityForResult(intent, 809);
  }

  public final void updateOrdersHeader() {
    // The header is written only on the orders tab and never while orders are loading.
    if (countdownLabel != null && "orders".equals(activeTab) && !feedLoading) {
      countdownLabel.setText(recentOrdersHint + " \u00b7 " + orderSyncStatus);
    }
  }

  public final void refreshBadges() {
    for (Map.Entry entry : (Set<Map.Entry>) boxViews.entrySet()) {
      MapCache registry = stockSync.cache;
      String key = (String) entry.getKey();
      ProductEntry state = (ProductEntry) registry.entries.get(key);
      if (state != null && state.enabled) {
        TextView badge = (TextView) entry.getValue();
        JSONObject[] snapshots = state.skus;
        // Each visible state must carry at least two snapshots.
        JSONObject first = snapshots[0];
        JSONObject second = snapshots[1];
        String tagKey = (String) entry.getKey();
        // A badge with no registered tags is bound with an empty tag list.
        bindBatchInfo(badge, first, second, (List) batchesBySku.getOrDefault(tagKey, Collections.emptyList()));
        continue;
      }
      ((TextView) entry.getValue()).setVisibility(View.GONE);
    }
  }

  public final void stopOrderAlert() {
    ActivityTimerTask task = this.alertTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    // removeCallbacks only drops a queued run. The generation bump below covers alert callbacks
    // already in flight.
    this.alertTask = null;
    // Invalidates any alert callbacks that are still in flight.
    alertGeneration += 1L;
    alertRinging = false;
    alertQueued = false;
  }

  public final boolean isUrgent(JSONObject order) {
    boolean needsResponse = order.optBoolean("needsResponse");
    long dueAt = parseIsoToMillis(order.optString("responseDueAt"));
    boolean urgent = order.optBoolean("urgent");
    // The current time comes from freshness, fed with elapsedRealtime. That value counts from
    // boot and is unaffected by changes to the device's wall clock.
    long now = freshness.effectiveTime(SystemClock.elapsedRealtime());
    // The urgent flag alone is enough. Otherwise the order must need a response, have a due time
    // above 0, and the current time must have reached it: dueAt 1000 and now 1000 counts as
    // urgent.
    return urgent || needsResponse && dueAt > 0L && now >= dueAt;
  }

  public final void refreshTemplatePanel() {
    View syncButton = syncReceiptTemplateButton;
    if (syncButton != null) {
      syncButton.setEnabled(!syncingTemplate);
      syncReceiptTemplateButton.setText(syncingTemplate ? "\u6b63\u5728\u540c\u6b65\u2026" : "\u540c\u6b65\u5c0f\u7968\u6a21\u677f");
    }
    if (receiptTemplateStatusView == null) {
      return;
    }
    JSONObject config = catalog;
    JSONObject template = null;
    JSONObject store;
    if (config == null) {
      store = null;
    } else {
      store = config.optJSONObject("store");
    }
    if (store != null) {
      template = store.optJSONObject("receiptTemplate");
    }
    long revision;
    if (template == null) {
      revision = 0L;
    } else {
      revision = template.optLong("revision", 0L);
    }
    // A missing template or a revision of 0 or below shows the default headline.
    String headline = revision > 0L ? "\u5f53\u524d\u5c0f\u7968\u6a21\u677f\uff1a\u7b2c " + revision + " \u7248"
        : "\u5f53\u524d\u5c0f\u7968\u6a21\u677f\uff1a\u9ed8\u8ba4\u7528\u8bed";
    receiptTemplateStatusView.setText(new StringBuilder().append(headline)
        .append(syncingTemplate ? "\n\u6b63\u5728\u83b7\u53d6\u5f53\u524d\u95e8\u5e97\u7684\u6700\u65b0\u6a21\u677f\u2026"
            : templateMessage.isEmpty() ? "\n\u540e\u53f0\u4fee\u6539\u540e\uff0c\u8bf7\u70b9\u51fb\u540c\u6b65\u3002"
            : "\n" + templateMessage).toString());
  }

  public final void cancelRefreshTask() {
    ActivityTimerTask task = this.headerTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    this.headerTask = null;
  }

  public final double payableAmount() {
    JSONObject quote = checkoutQuote;
    // Without a server quote, sum the cart lines locally and round to cents.
    return quote == null ? Math.round(cartItems.stream().mapToDouble(new AmountMapper(0)).sum() * 100.0) / 100.0
        : quote.optDouble("payable");
  }

  public final void loginMember() {
    JSONObject currentMember = this.currentMember;
    // Without a member, no login request is sent.
    if (currentMember == null) {
      return;
    }
    String phone = currentMember.optString("phone");
    String requestKey = buildCacheKey();
    long requestId = lastRequestAt;
    ApiClient client = this.apiClient;
    SafeJsonObject body = new SafeJsonObject();
    body.put("phone", phone);
    // The request id and key are captured as they stood when the request was sent, and handed to
    // the success callback.
    client.request("POST", "/api/pos/members/login", body,
        newRequestCallback(new FilteredResponseCallback(this, requestId, requestKey, phone, 1), new PaymentCallback2(this, phone, 4)));
  }

  public final void cancelHighlight() {
    ActivityTimerTask task = highlightTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    highlightTask = null;
    // -1 marks that no item is highlighted.
    highlightIndex = -1;
  }

  public final int dpToPx(int value) {
    // Converts dp to pixels with rounding. At density 2.0, 12 becomes 24; at density 1.5, 11 gives
    // 16.5, which rounds to 17.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final void refreshUpdatePanel() {
    // Nothing is touched once the activity is destroyed or when no updater exists.
    if (this.appUpdater != null && !isDestroyed()) {
      boolean hasUpdate = this.appUpdater.latestRelease != null;
      View banner = headerView;
      if (banner != null) {
        banner.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
      }
      TextView title = updateTitleView;
      if (title == null) {
        return;
      }
      String empty = "";
      String titleText;
      if (hasUpdate) {
        StringBuilder builder = new StringBuilder("\u25cf \u53d1\u73b0\u65b0\u7248\u672c ");
        JSONObject release = this.appUpdater.latestRelease;
        titleText = builder.append((release == null ? ""
            : release.optString("versionName", String.valueOf(release.optInt("versionCode")))).replace("-native", ""))
            .toString();
      } else {
        titleText = "\u6536\u94f6 App \u66f4\u65b0";
      }
      title.setText(titleText);
      updateTitleView.setTextColor(hasUpdate ? COLOR_ERROR : COLOR_TEXT);
      TextView statusView = updateStatusView;
      AppUpdater current = this.appUpdater;
      String prefix;
      if (current.latestRelease != null) {
        StringBuilder builder = new StringBuilder("\u65b0\u7248\u672c ");
        JSONObject release = current.latestRelease;
        prefix = builder.append(release == null ? ""
            : release.optString("versionName", String.valueOf(release.optInt("versionCode")))).append(" \u00b7 ")
            .toString();
      } else {
        prefix = "";
      }
      int state = current.state;
      String status;
      // The active states 3, 4 and 5 are checked before a downloaded package, so ongoing work
      // takes precedence in the status text.
      if (state == 3) {
        status = prefix + "\u6b63\u5728\u68c0\u67e5\u670d\u52a1\u5668\u7248\u672c";
      } else if (state == 4) {
        status = new StringBuilder().append(prefix)
            .append(current.progress >= 0 ? "\u6b63\u5728\u4e0b\u8f7d " + current.progress + "%" : "\u6b63\u5728\u4e0b\u8f7d")
            .append("\uff0c\u53ef\u7ee7\u7eed\u6536\u94f6").toString();
      } else if (state == 5) {
        status = prefix + "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305\uff0c\u53ef\u7ee7\u7eed\u6536\u94f6";
      } else if (current.downloadedApk != null) {
        String installMessage = (String) current.installMessage.get();
        status = new StringBuilder().append(prefix)
            .append(installMessage.isEmpty()
                ? "\u5b89\u88c5\u5305\u5df2\u51c6\u5907\u597d\uff0c\u70b9\u51fb\u5b89\u88c5\u66f4\u65b0"
                : "\u66f4\u65b0\u5df2\u4e0b\u8f7d\uff1b".concat(installMessage)).toString();
      } else {
        // Error state 8 takes precedence over an available release. Otherwise state 7 or the
        // default hint applies.
        status = state == 8 ? prefix + current.errorMessage + "\uff0c\u8bf7\u91cd\u8bd5"
            : current.latestRelease != null
            ? prefix
            + "\u53ef\u66f4\u65b0\uff1b\u5b89\u88c5\u524d\u4f1a\u4fdd\u5b58\u5e76\u6821\u9a8c\u5b89\u88c5\u5305"
            : state == 7 ? "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c"
            : "\u81ea\u52a8\u68c0\u67e5\u65b0\u7248\u672c\uff0c\u53d1\u73b0\u66f4\u65b0\u540e\u4f1a\u663e\u793a\u7ea2\u70b9";
      }
      statusView.setText(status);
      TextView notesView = updateDetailView;
      JSONObject notesRelease = this.appUpdater.latestRelease;
      notesView.setText(notesRelease != null
          ? notesRelease.optString("releaseNotes", "\u672c\u7248\u672c\u5305\u542b\u7a33\u5b9a\u6027\u6539\u8fdb\u3002")
          : empty);
      TextView shownNotes = updateDetailView;
      // The notes view is hidden whenever its text ends up empty.
      shownNotes.setVisibility(shownNotes.length() > 0 ? View.VISIBLE : View.GONE);
      TextView buttonLabel = checkUpdateButton;
      AppUpdater forButton = this.appUpdater;
      int buttonState = forButton.state;
      // The button label follows the same priority as the status text: active states, then a
      // downloaded package, then error, then availability.
      buttonLabel.setText(buttonState == 3 ? "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0"
          : buttonState == 4
          ? forButton.progress >= 0 ? "\u6b63\u5728\u4e0b\u8f7d " + forButton.progress + "%" : "\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0"
          : buttonState == 5 ? "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305"
          : forButton.downloadedApk != null ? "\u5b89\u88c5\u66f4\u65b0"
          : buttonState == 8 ? forButton.latestRelease != null ? "\u91cd\u8bd5\u4e0b\u8f7d" : "\u91cd\u8bd5\u68c0\u67e5"
          : forButton.latestRelease != null ? "\u4e0b\u8f7d\u5e76\u5b89\u88c5\u66f4\u65b0" : "\u68c0\u67e5\u66f4\u65b0");
      View actionButton = checkUpdateButton;
      AppUpdater forEnabled = this.appUpdater;
      // The button is usable only while the updater is neither checking nor downloading.
      actionButton.setEnabled(!forEnabled.checking && !forEnabled.downloading);
      int progressState = this.appUpdater.state;
      boolean working = progressState == 4 || progressState == 5 || progressState == 3;
      updateProgressBar.setVisibility(working ? View.VISIBLE : View.GONE);
      // The bar is determinate only while downloading with a known percentage; a negative progress
      // means unknown.
      updateProgressBar.setIndeterminate(progressState != 4 || this.appUpdater.progress < 0);
      int progress = this.appUpdater.progress;
      if (progress >= 0) {
        updateProgressBar.setProgress(progress);
      }
    }
  }

  public final void closeDeliveryDialog() {
    // The listener and ticker are detached before the dialog and list are released. After that,
    // renderDeliveryList finds no list and does nothing.
    ResidentMode.listeners.remove(paymentListener);
    Handler mainHandler = this.mainHandler;
    mainHandler.removeCallbacks(pollTask);
    Dialog dialog = this.deliveryDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    this.deliveryDialog = null;
    deliveryList = null;
    ActivityTimerTask task = refreshTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    refreshTask = null;
  }

  public final EditText createInputField(String hint, int inputType) {
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setHintTextColor(COLOR_MUTED);
    input.setTextColor(COLOR_TEXT);
    input.setTextSize(13.0F);
    input.setSingleLine(true);
    input.setInputType(inputType);
    input.setPadding(dpToPx(12), 0, dpToPx(12), 0);
    input.setBackground(createBadgeDrawable(-1, 11, 1, COLOR_DIVIDER));
    FontManager.applyTypeface(input);
    return input;
  }

  public final void stopAlertPreview() {
    // previewPlaying is cleared before the player call, so the next panel refresh shows the idle
    // preview label.
    previewPlaying = false;
    SoundPlayer2 player = paymentSession;
    if (player != null) {
      player.stopWithMessage("");
    }
  }

  public final String getStoreName() {
    JSONObject config = catalog;
    if (config == null) {
      return "\u661f\u6cb3\u6536\u94f6";
    }
    JSONObject miniapp = config.optJSONObject("miniapp");
    JSONObject store = catalog.optJSONObject("store");
    String name;
    if (miniapp == null) {
      name = "";
    } else {
      name = miniapp.optString("shopName");
    }
    // Name order: mini-program shop name, then store name, then a generic fallback title.
    if (name.isEmpty() && store != null) {
      name = store.optString("name");
    }
    return name.isEmpty() ? "\u95e8\u5e97\u6536\u94f6" : name;
  }

  public final TextView createChip(String text) {
    TextView chip = createLabel(text, 16, COLOR_MUTED, false);
    // 17 is Gravity.CENTER.
    chip.setGravity(17);
    chip.setBackground(createBadgeDrawable(-1, 18, 1, COLOR_DIVIDER));
    return chip;
  }

  public final void renderDeliveryList() {
    LinearLayout list = deliveryList;
    if (list == null) {
      return;
    }
    // The list is rebuilt from scratch on every call. The notice line is always first, and null
    // entries in pendingOrders are skipped.
    list.removeAllViews();
    deliveryList.addView(createLabel("10 \u5206\u949f\u5185\u672a\u5b89\u6392\u5c06\u5f3a\u63d0\u9192\uff1b\u6253\u5f00\u8ba2\u5355\u6216\u6253\u5370\u5c0f\u7968\u4e0d\u4f1a\u7b97\u4f5c\u5df2\u5b89\u6392\u3002",
        13, COLOR_MUTED, false));
    // When nothing is pending, only the all-clear line follows the notice.
    if (pendingOrders.length() == 0) {
      deliveryList.addView(createLabel("\u6240\u6709\u914d\u9001\u5355\u5df2\u5b89\u6392\uff0c\u6682\u65e0\u5f85\u5904\u7406\u8ba2\u5355\u3002",
          16, COLOR_GREEN, true));
    }
    for (int i = 0; i < pendingOrders.length(); i++) {
      JSONObject order = pendingOrders.optJSONObject(i);
      if (order != null) {
        LinearLayout target = deliveryList;
        LinearLayout card = buildOrderCard(order);
        LinearLayout.LayoutParams params = createFullWidthParams();
        setMarginsDp(params, 0, 12, 0, 0);
        target.addView(card, params);
      }
    }
  }

  public final void submitPaymentCode(String provider, String authCode) {
    // Ignored while a submission is in flight or a payment is still pending, so a second scan
    // cannot start a second charge.
    if (!paymentPending && pendingPaymentIntent == null) {
      if (!PaymentCodes.isValidAuthCode(authCode)) {
        showToast("\u4e0d\u662f\u6709\u6548\u7684\u5fae\u4fe1\u6216\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u7801\uff0c\u8bf7\u91cd\u626b");
        // An invalid code sends nothing; the scanner reopens for the same provider.
        startCustomerScanPayment(provider);
        return;
      }
      SafeJsonObject body = this.paymentParams;
      if (body == null) {
        // Without a kept body, a fresh request is built. If that also fails, the method returns
        // before the submitting flag is set.
        body = buildCollectionRequest("");
      }
      if (body == null) {
        return;
      }
      body.put("provider", provider);
      body.put("flow", "customer_scan");
      body.put("authCode", authCode);
      // The flag is set and the kept body dropped before the request goes out. Scans arriving
      // before the callback are then ignored, and the body is never reused for a later payment.
      paymentPending = true;
      paymentError = "";
      this.paymentParams = null;
      showCollectionConfirming("\u5df2\u8bc6\u522b\u4ed8\u6b3e\u7801\uff0c\u6b63\u5728\u786e\u8ba4\u6536\u6b3e");
      apiClient.request("POST", "/api/pos/payment-intents", body,
          newRequestCallback(new PaymentCallback(this, body, 3), new PaymentCallback(this, body, 4)));
    }
  }
}
