/*
 * Adapts one object to several callback interfaces: a JSON request callback, a delayed-task
 * listener, a receipt writer, a barcode callback and the profile-installer diagnostics callback.
 * Each instance pairs a kind number with a target object. The JSON success and error callbacks
 * branch on kind to update a coupon-verify panel, a poll scheduler or a refund dialog. The other
 * callbacks ignore kind and cast target straight to the type they need. The caller must therefore
 * build each instance with a target whose type matches the callbacks that will reach it, or the
 * cast throws ClassCastException.
 */
package app.profile;

import com.google.zxing.client.android.BeepManager;

import common.ActionRequest;

import app.pos.CouponVerifyPanel;
import app.pos.DelayedStopTask;
import app.pos.JsonCallback;
import app.pos.PixelMask;
import app.pos.PollRequest;
import app.pos.PollScheduler;
import app.pos.PosTaskRunnable;
import app.pos.ReceiptBuilder;
import app.pos.ReceiptWriter;
import app.pos.RefundDialog;
import app.pos.TaskListener;
import app.pos.UiStyle;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import com.jalvalin.pos.PosResidentService;
import com.jalvalin.pos.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * Each interface method casts the same target field, so one instance serves only the callbacks
 * that agree with its target's type.
 */
public final class MultiTypeCallback implements JsonCallback, TaskListener, ReceiptWriter, BarcodeCallback, ProfileInstaller.DiagnosticsCallback {

  /**
   * Read only by onResult and onError to choose a branch; every other callback ignores it.
   */
  public final int kind;
  /**
   * For kind 2, this is an ActionRequest whose first is a PollScheduler and whose second is a
   * PollRequest.
   */
  public final Object target;

  /** Stateless target of the no-argument constructor (kind 0). */
  public static final class NoOpTarget {
    /**
     * A shared instance, so no-argument callbacks never allocate their own target.
     */
    public static final NoOpTarget INSTANCE = new NoOpTarget();
  }

  /**
   * With selector 1, target must be a CouponVerifyPanel, and with 2 an ActionRequest. Any other
   * selector reaches the RefundDialog branches in onResult and onError.
   */
  public MultiTypeCallback(int selector, Object value) {
    this.kind = selector;
    this.target = value;
  }

  public MultiTypeCallback(Context context) {
    this.kind = 3;
    // Kind 3 matches no named branch, so onResult and onError would cast this AudioManager to
    // RefundDialog.
    this.target = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public MultiTypeCallback() {
    this.kind = 0;
    this.target = NoOpTarget.INSTANCE;
  }

  public MultiTypeCallback(LinkedHashMap map) {
    this.kind = 4;
    // Stores a read-only view, not a copy, so later changes made through the caller's map still
    // show through it.
    this.target = Collections.unmodifiableMap(map);
  }

  @Override
  public void onResult(JSONObject result) {

    switch (kind) {
      case 1:
        {
          CouponVerifyPanel verifyPanel = (CouponVerifyPanel) target;
          // Skips every update once the panel reports it is no longer valid.
          if (verifyPanel.isDialogValid()) {
            verifyPanel.recordsResponse = result;
            // optBoolean gives false when "enabled" is missing, so an absent flag shows the
            // not-configured text.
            verifyPanel.scanReady = result.optBoolean("enabled");
            JSONArray attempts = result.optJSONArray("attempts");
            if (attempts != null) {
              for (int attemptIndex = 0; attemptIndex < attempts.length(); attemptIndex++) {
                JSONObject attempt = attempts.optJSONObject(attemptIndex);
                // 跳过测试记录。
                if (attempt != null && !attempt.optBoolean("test")) {
                  // Runs before the status is chosen, so any pending operation recorded here takes
                  // priority in the message below.
                  CouponVerifyPanel.updatePending(verifyPanel, attempt);
                }
              }
            }
            // Replaces currentResult with the first non-test attempt whose id matches. optString
            // yields an empty string for a missing id, so a result without an id matches the first
            // attempt that also lacks one.
            if (verifyPanel.currentResult != null) {
              // 以服务端最新记录刷新当前结果。
              JSONArray latestAttempts = result.optJSONArray("attempts");
              if (latestAttempts != null) {
                for (int attemptIndex = 0; attemptIndex < latestAttempts.length(); attemptIndex++) {
                  JSONObject attempt = latestAttempts.optJSONObject(attemptIndex);
                  if (attempt != null && !attempt.optBoolean("test")
                      && verifyPanel.currentResult.optString("id").equals(attempt.optString("id"))) {
                    verifyPanel.currentResult = attempt;
                    break;
                  }
                }
              }
            }
            verifyPanel.titleText.setText(verifyPanel.scanReady ? "本店核销已启用" : "尚未启用，请管理员到商家后台 → 能力中心完成配置与验收。");
            verifyPanel.titleText.setTextColor(verifyPanel.scanReady ? UiStyle.GREEN_DARK : UiStyle.DANGER);
            // Hides the retry button that onError shows once records load successfully.
            verifyPanel.secondaryButton.setVisibility(View.GONE);
            verifyPanel.setBusy(false);
            // 存在待处理操作时优先提示核对。
            if (!verifyPanel.pendingOps.isEmpty()) {
              verifyPanel.setStatus("原券操作结果待核对；请查询原券官方状态，确认完成前不再扫描、核销或撤销。", true);
            } else if (verifyPanel.currentResult != null) {
              // In this branch and the next, pendingOps is already empty, so the error flag passed
              // is always false.
              verifyPanel.setStatus(verifyPanel.currentResult.optString("message"), !verifyPanel.pendingOps.isEmpty());
            } else {
              verifyPanel.setStatus(
                verifyPanel.scanReady ? "可以开始扫描团购券" : "完成本店配置后即可扫码",
                !verifyPanel.pendingOps.isEmpty());
            }
            verifyPanel.renderScanResult();
            verifyPanel.renderRecords();
            verifyPanel.refreshButtons();
          }
          break;
        }
      case 2:
        {
          ActionRequest actionRequest = (ActionRequest) target;
          ((PollScheduler) actionRequest.first).onPollResult((PollRequest) actionRequest.second, result, true, 0, null, false);
          break;
        }
      default:
        {
          RefundDialog refundDialog = (RefundDialog) target;
          if (refundDialog.dialogUpdatesAllowed()) {
            refundDialog.processing = false;
            refundDialog.dialog.dismiss();
            // Processing is cleared and the dialog dismissed before the outer callback runs, so
            // that callback sees a closed dialog.
            refundDialog.callback.onResult(result);
          }
          break;
        }
    }
  }

  @Override
  public void onDiagnosticReceived(int code, Object data) {
    String str;
    switch (code) {
      case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS:
        str = "DIAGNOSTIC_CURRENT_PROFILE_EXISTS";
        break;
      case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST:
        str = "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST";
        break;
      case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS:
        str = "DIAGNOSTIC_REF_PROFILE_EXISTS";
        break;
      case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST:
        str = "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST";
        break;
      case ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED:
        str = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
        break;
      default:
        str = "";
        break;
    }
    Log.d("ProfileInstaller", str);
  }

  @Override
  public void onError(String message, int statusCode) {

    switch (kind) {
      case 1:
        {
          CouponVerifyPanel verifyPanel = (CouponVerifyPanel) target;
          if (verifyPanel.isDialogValid()) {
            verifyPanel.setBusy(false);
            // Marks the status as an error and shows the secondary button so records can be
            // fetched again.
            verifyPanel.setStatus(message + "；可重新获取记录。", true);
            verifyPanel.secondaryButton.setVisibility(View.VISIBLE);
          }
          break;
        }
      case 2:
        {
          // A 401 always counts as expired. A 403 counts only with this message prefix, so a 403
          // with any other text gives false.
          boolean authExpired = statusCode == 401
            || (statusCode == 403 && message != null && message.startsWith("商家认证已失效"));
          ActionRequest actionRequest = (ActionRequest) target;
          ((PollScheduler) actionRequest.first).onPollResult((PollRequest) actionRequest.second, null, false, statusCode, message, authExpired);
          break;
        }
      default:
        {
          RefundDialog refundDialog = (RefundDialog) target;
          if (refundDialog.dialogUpdatesAllowed()) {
            refundDialog.processing = false;
            refundDialog.dialog.setCancelable(true);
            refundDialog.lastQuote = null;
            // 网络异常或服务端错误时提交结果未知，提示到订单中核对。
            refundDialog.awaitingVerify = (statusCode == 0 || statusCode >= 500);
            refundDialog.statusView.setText(refundDialog.awaitingVerify
              ? "退款提交结果未确认，请关闭此页，在订单中核对原退款结果后再操作。"
              : message);
            refundDialog.statusView.setTextColor(UiStyle.DANGER);
            refundDialog.refundAmountView.setText("—");
            refundDialog.updateActionState();
            // Only auth failures are passed on to the outer callback, and the dialog is left open,
            // unlike on success.
            if (statusCode == 401 || statusCode == 403) {
              refundDialog.callback.onError(message, statusCode);
            }
          }
          break;
        }
    }
  }

  @Override
  public void addDivider() {
    ((ReceiptBuilder) target).addLine(4, "", "", "", false);
  }

  @Override
  public void possibleResultPoints(List list) {}

  @Override
  public void addOrderSource(PixelMask mask) {
    ((ReceiptBuilder) target).addLine(5, mask.code, mask.title, "", true);
  }

  /**
   * Adds nothing to the receipt.
   */
  @Override
  public void addSpacing() {}

  @Override
  public void barcodeResult(BarcodeResult stopCallback) {
    ((DecoratedBarcodeView) ((CaptureActivity) target).findViewById(R.id.zxing_barcode_scanner)).pause();
    // A new BeepManager is created on every scan, and the sound plays only when beeping is
    // enabled.
    BeepManager executorGate = new BeepManager((CaptureActivity) target);
    synchronized (executorGate) {
      if (executorGate.isBeepEnabled()) {
        executorGate.playBeepSound();
      }
    }
    // Hands the result on to the main thread through PosTaskRunnable.
    new Handler(Looper.getMainLooper()).post(new PosTaskRunnable(this, stopCallback, 7));
  }

  @Override
  public void onTaskStart(DelayedStopTask task) {
    ((PosResidentService) target).mainHandler.removeCallbacks(task);
  }

  @Override
  public void addRow(String code, String title) {
    ((ReceiptBuilder) target).addLine(2, code, title, "", true);
  }

  @Override
  public void onResultReceived(int resultCode, Object throwable) {

    String str;
    switch (resultCode) {
      case 1:
        str = "RESULT_INSTALL_SUCCESS";
        break;
      case 2:
        str = "RESULT_ALREADY_INSTALLED";
        break;
      case 3:
        str = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case 4:
        str = "RESULT_NOT_WRITABLE";
        break;
      case 5:
        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case 6:
        str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case 7:
        str = "RESULT_IO_EXCEPTION";
        break;
      case 8:
        str = "RESULT_PARSE_EXCEPTION";
        break;
      default:
        str = "";
        break;
      case 10:
        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case 11:
        str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
    }
    if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
      Log.e("ProfileInstaller", str, (Throwable) throwable);
    } else {
      Log.d("ProfileInstaller", str);
    }
    ((ProfileInstallReceiver) target).setResultCode(resultCode);
  }

  @Override
  public void onTaskEnqueue(DelayedStopTask task) {
    ((PosResidentService) target).mainHandler.postDelayed(task, 250L);
  }

  @Override
  public void addLine(String label, String detail, float fontSize, boolean bold) {
    ReceiptBuilder receiptBuilder = (ReceiptBuilder) target;
    // A size of 20 or more always uses the large style in bold and ignores the bold argument. For
    // example, 24f with bold false still prints bold, while 12f keeps the caller's choice.
    if (fontSize >= 20.0f) {
      receiptBuilder.addLine(1, label, detail, "", true);
    } else {
      receiptBuilder.addLine(0, label, detail, "", bold);
    }
  }

  @Override
  public void addColumns(String name, String column2, String column3, boolean highlight) {
    ((ReceiptBuilder) target).addLine(3, name, column2, column3, highlight);
  }

  /**
   * Target must be a GenericGF. Errors are corrected in place in word, and a ReedSolomonException
   * is thrown when they cannot be corrected.
   */
  public void decodeReedSolomon(int[] word, int numECCodewords) throws ReedSolomonException {
    new ReedSolomonDecoder((GenericGF) target).decode(word, numECCodewords);
  }
}
