package app.profile;

import concurrent.ExecutorGate;

import request.ActionRequest;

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

import camera.CameraCallback;
import camera.PreviewHolder;
import camera.ScanSession;
import camera.StopCallback;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.jalvalin.pos.PosResidentService;
import com.jalvalin.pos.R;

import callback.Callback;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import reedsolomon.GenericGF;
import reedsolomon.ReedSolomonException;

public final class MultiTypeCallback implements JsonCallback, TaskListener, ReceiptWriter, CameraCallback, Callback {

  /**
   * kind picks the branch in each callback and decides what target is cast to. A mismatch throws
   * ClassCastException.
   */
  public final int kind;
  public final Object target;

  public MultiTypeCallback(int selector, Object value) {
    this.kind = selector;
    this.target = value;
  }

  public MultiTypeCallback(Context context) {
    this.kind = 3;
    this.target = (AudioManager) context.getSystemService("audio");
  }

  public MultiTypeCallback() {
    this.kind = 0;
    this.target = NoOpTarget.INSTANCE;
  }

  public MultiTypeCallback(LinkedHashMap map) {
    this.kind = 4;
    // This is a read-only view, so later changes to the passed map still show through.
    this.target = Collections.unmodifiableMap(map);
  }

  @Override
  public void onResult(JSONObject result) {

    switch (kind) {
      case 1:
        {
          CouponVerifyPanel verifyPanel = (CouponVerifyPanel) target;
          // Results that arrive after the dialog is no longer valid are dropped.
          if (verifyPanel.isDialogValid()) {
            verifyPanel.recordsResponse = result;
            verifyPanel.scanReady = result.optBoolean("enabled");
            JSONArray attempts = result.optJSONArray("attempts");
            if (attempts != null) {
              for (int attemptIndex = 0; attemptIndex < attempts.length(); attemptIndex++) {
                JSONObject attempt = attempts.optJSONObject(attemptIndex);
                // 跳过测试记录。
                if (attempt != null && !attempt.optBoolean("test")) {
                  CouponVerifyPanel.updatePending(verifyPanel, attempt);
                }
              }
            }
            // Second pass: swap currentResult for the server's non-test record with the same id,
            // keeping the old one if none matches.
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
            verifyPanel.actionButton.setVisibility(View.GONE);
            verifyPanel.setBusy(false);
            // 存在待处理操作时优先提示核对。
            if (!verifyPanel.pendingOps.isEmpty()) {
              verifyPanel.setStatus("原券操作结果待核对；请查询原券官方状态，确认完成前不再扫描、核销或撤销。", true);
            } else if (verifyPanel.currentResult != null) {
              // pendingOps is empty on this branch, so the second argument is always false.
              verifyPanel.setStatus(verifyPanel.currentResult.optString("message"), !verifyPanel.pendingOps.isEmpty());
            } else {
              verifyPanel.setStatus(
                verifyPanel.scanReady ? "可以开始扫描团购券" : "完成本店配置后即可扫码",
                !verifyPanel.pendingOps.isEmpty());
            }
            verifyPanel.renderScanResult();
            verifyPanel.renderCancelRecords();
            verifyPanel.refreshButtons();
          }
          break;
        }
      case 2:
        {
          ActionRequest actionRequest = (ActionRequest) target;
          ((PollScheduler) actionRequest.scheduler).onPollResult((PollRequest) actionRequest.pollRequest, result, true, 0, null, false);
          break;
        }
      default:
        {
          RefundDialog refundDialog = (RefundDialog) target;
          if (refundDialog.isDialogActive()) {
            refundDialog.processing = false;
            // The dialog is dismissed before the result is handed on.
            refundDialog.dialog.dismiss();
            refundDialog.callback.onResult(result);
          }
          break;
        }
    }
  }

  @Override
  public void onProfileCompressed() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
  }

  @Override
  public void onError(String message, int statusCode) {

    switch (kind) {
      case 1:
        {
          CouponVerifyPanel verifyPanel = (CouponVerifyPanel) target;
          if (verifyPanel.isDialogValid()) {
            verifyPanel.setBusy(false);
            verifyPanel.setStatus(message + "；可重新获取记录。", true);
            verifyPanel.actionButton.setVisibility(View.VISIBLE);
          }
          break;
        }
      case 2:
        {
          // A 401 always counts as expired auth. A 403 counts only when the message starts with
          // this prefix, and a 403 with a null message does not.
          boolean authExpired = statusCode == 401
            || (statusCode == 403 && message != null && message.startsWith("商家认证已失效"));
          ActionRequest actionRequest = (ActionRequest) target;
          ((PollScheduler) actionRequest.scheduler).onPollResult((PollRequest) actionRequest.pollRequest, null, false, statusCode, message, authExpired);
          break;
        }
      default:
        {
          RefundDialog refundDialog = (RefundDialog) target;
          if (refundDialog.isDialogActive()) {
            refundDialog.processing = false;
            // Closing is allowed again once processing stops.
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
            // Only auth failures reach the outer callback. Other errors stay inside the dialog.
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
  public void onListLoaded(List list) {}

  @Override
  public void addOrderSource(PixelMask mask) {
    ((ReceiptBuilder) target).addLine(5, mask.code, mask.title, "", true);
  }

  @Override
  public void addSpacing() {}

  @Override
  public void onStop(StopCallback stopCallback) {
    ((ScanSession) target).cameraHolder.camera.close();
    ExecutorGate executorGate = ((ScanSession) target).gate;
    synchronized (executorGate) {
      if (executorGate.active) {
        executorGate.drain();
      }
    }
    ((ScanSession) target).handler.post(new PosTaskRunnable(this, stopCallback, 7));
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
  public void onResultCode(int resultCode, Serializable throwable) {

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
      // Codes 9, 0 and any other unlisted values log an empty string.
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
    // Only codes 6 to 8 are logged as errors with the throwable attached. All others are debug
    // only.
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
    // Text at size 20 or above uses style 1 and is always bold, ignoring the bold argument.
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

  public void decodeReedSolomon(int[] word, int numECCodewords) throws ReedSolomonException {
    int[] trimmedWord = word;
    // An empty word is rejected before any evaluation.
    if (word.length == 0) {
      throw new IllegalArgumentException();
    }
    int length = word.length;
    // 去掉前导零系数
    if (length > 1 && word[0] == 0) {
      int firstNonZero;
      for (firstNonZero = 1; firstNonZero < length && word[firstNonZero] == 0; firstNonZero++) {}
      if (firstNonZero == length) {
        trimmedWord = new int[]{0};
      } else {
        int trimmedLength = length - firstNonZero;
        trimmedWord = new int[trimmedLength];
        System.arraycopy(word, firstNonZero, trimmedWord, 0, trimmedLength);
      }
    }
    // 计算伴随式
    int[] syndromeCoefficients = new int[numECCodewords];
    boolean noError = true;
    GenericGF genericGF = (GenericGF) target;
    for (int i = 0; i < numECCodewords; i++) {
      int point = genericGF.expTable[genericGF.generatorBase + i];
      int eval;
      // Coefficients run highest degree first. At point 0 only the constant term, the last entry,
      // survives. At point 1 every power is 1, so the value is the XOR of all coefficients.
      if (point == 0) {
        eval = trimmedWord[trimmedWord.length - 1];
      } else if (point == 1) {
        eval = 0;
        for (int coefficient : trimmedWord) {
          GenericGF staticField = GenericGF.h;
          eval ^= coefficient;
        }
      } else {
        // Horner's rule, working from the leading coefficient.
        eval = trimmedWord[0];
        for (int j = 1; j < trimmedWord.length; j++) {
          eval = genericGF.multiply(point, eval) ^ trimmedWord[j];
        }
      }
      // Syndromes are stored highest degree first, so Si goes to slot numECCodewords-1-i. With 4
      // EC codewords, S0 lands at index 3.
      syndromeCoefficients[(numECCodewords - 1) - i] = eval;
      if (eval != 0) {
        noError = false;
      }
    }
    // All syndromes are zero, so the word has no detectable error and is left untouched.
    if (noError) {
      return;
    }
    // 多项式形式下 pollRequest 保存所属的域，scheduler 保存系数数组
    ActionRequest divisor = new ActionRequest(genericGF, syndromeCoefficients);
    if (numECCodewords < 0) {
      throw new IllegalArgumentException();
    }
    int[] monomialCoefficients = new int[numECCodewords + 1];
    monomialCoefficients[0] = 1;
    ActionRequest dividend = new ActionRequest(genericGF, monomialCoefficients);
    // The loop swaps at its top, so this pre-swap makes the first pass divide x^numECCodewords by
    // the syndrome polynomial.
    if (dividend.degree() >= divisor.degree()) {
      ActionRequest swap = dividend;
      dividend = divisor;
      divisor = swap;
    }
    // 用欧几里得算法求错误定位多项式
    ActionRequest zero = genericGF.zero;
    ActionRequest sigma = genericGF.one;
    ActionRequest sigmaLast = zero;
    while (true) {
      ActionRequest swap = dividend;
      dividend = divisor;
      divisor = swap;
      // Stop once the remainder degree drops below half the EC count. With 10 EC codewords, this
      // stops at degree 4 or lower.
      if (divisor.degree() < numECCodewords / 2) {
        break;
      }
      if (divisor.isZero()) {
        throw new ReedSolomonException("r_{i-1} was zero");
      }
      int dltInverse = genericGF.inverse(divisor.getCoefficient(divisor.degree()));
      ActionRequest quotient = zero;
      ActionRequest scaledDivisor;
      // Long division: subtract scaled copies of the divisor until the remainder's degree is below
      // it.
      for (; dividend.degree() >= divisor.degree() && !dividend.isZero(); dividend = dividend.addOrSubtract(scaledDivisor)) {
        int degreeDiff = dividend.degree() - divisor.degree();
        int scale = genericGF.multiply(dividend.getCoefficient(dividend.degree()), dltInverse);
        if (degreeDiff < 0) {
          throw new IllegalArgumentException();
        }
        ActionRequest monomialTerm;
        if (scale == 0) {
          monomialTerm = zero;
        } else {
          int[] termCoefficients = new int[degreeDiff + 1];
          termCoefficients[0] = scale;
          monomialTerm = new ActionRequest(genericGF, termCoefficients);
        }
        quotient = quotient.addOrSubtract(monomialTerm);
        if (degreeDiff < 0) {
          throw new IllegalArgumentException();
        }
        GenericGF divisorField = (GenericGF) divisor.pollRequest;
        if (scale == 0) {
          scaledDivisor = divisorField.zero;
        } else {
          int[] divisorCoefficients = (int[]) divisor.scheduler;
          int divisorLength = divisorCoefficients.length;
          // Coefficients are highest first, so the trailing zeros from the larger array multiply
          // by x^degreeDiff.
          int[] shiftedCoefficients = new int[degreeDiff + divisorLength];
          for (int i = 0; i < divisorLength; i++) {
            shiftedCoefficients[i] = divisorField.multiply(divisorCoefficients[i], scale);
          }
          scaledDivisor = new ActionRequest(divisorField, shiftedCoefficients);
        }
      }
      GenericGF sigmaField = (GenericGF) sigma.pollRequest;
      GenericGF quotientField = (GenericGF) quotient.pollRequest;
      if (!quotientField.equals(sigmaField)) {
        throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      }
      ActionRequest product;
      if (!quotient.isZero() && !sigma.isZero()) {
        int[] quotientCoefficients = (int[]) quotient.scheduler;
        int quotientLength = quotientCoefficients.length;
        int[] sigmaCoefficients = (int[]) sigma.scheduler;
        int sigmaLength = sigmaCoefficients.length;
        int[] productCoefficients = new int[quotientLength + sigmaLength - 1];
        for (int i = 0; i < quotientLength; i++) {
          int quotientCoefficient = quotientCoefficients[i];
          for (int j = 0; j < sigmaLength; j++) {
            productCoefficients[i + j] ^= quotientField.multiply(quotientCoefficient, sigmaCoefficients[j]);
          }
        }
        product = new ActionRequest(quotientField, productCoefficients);
      } else {
        product = quotientField.zero;
      }
      // Characteristic 2 makes subtraction the same as addition: sigma = q·sigma + sigmaLast.
      ActionRequest nextSigma = product.addOrSubtract(sigmaLast);
      // Each division step must leave a remainder of lower degree than the divisor.
      if (dividend.degree() >= divisor.degree()) {
        throw new IllegalStateException("Division algorithm failed to reduce polynomial?");
      }
      sigmaLast = sigma;
      sigma = nextSigma;
    }
    int sigmaTildeAtZero = sigma.getCoefficient(0);
    if (sigmaTildeAtZero == 0) {
      throw new ReedSolomonException("sigmaTilde(0) was zero");
    }
    ActionRequest[] sigmaOmega = new ActionRequest[2];
    int inverse = genericGF.inverse(sigmaTildeAtZero);
    // Scaling both polynomials by the same factor makes the locator's constant term 1 and keeps
    // the evaluator consistent with it.
    sigmaOmega[0] = sigma.multiply(inverse);
    sigmaOmega[1] = divisor.multiply(inverse);
    ActionRequest errorLocator = sigmaOmega[0];
    ActionRequest errorEvaluator = sigmaOmega[1];
    // 求错误位置
    int numErrors = errorLocator.degree();
    int[] errorLocations;
    // With sigma(0) = 1, a degree-1 locator is 1 + c·x. Its root is c⁻¹, so the error location is
    // c itself and no search is needed.
    if (numErrors == 1) {
      errorLocations = new int[]{errorLocator.getCoefficient(1)};
    } else {
      errorLocations = new int[numErrors];
      int found = 0;
      // Try every nonzero field element. Each root's inverse is an error location. Too few roots
      // means more errors than can be corrected.
      for (int i = 1; i < genericGF.size && found < numErrors; i++) {
        if (errorLocator.evaluateAt(i) == 0) {
          errorLocations[found] = genericGF.inverse(i);
          found++;
        }
      }
      if (found != numErrors) {
        throw new ReedSolomonException("Error locator degree does not match number of roots");
      }
    }
    // 将错误位置转换为错误的数量级
    int errorCount = errorLocations.length;
    int[] errorMagnitudes = new int[errorCount];
    for (int i = 0; i < errorCount; i++) {
      int xiInverse = genericGF.inverse(errorLocations[i]);
      int denominator = 1;
      for (int j = 0; j < errorCount; j++) {
        if (i != j) {
          int term = genericGF.multiply(errorLocations[j], xiInverse);
          // Adding 1 in a field of characteristic 2 just flips the low bit, so this is 1 +
          // Xj·Xi⁻¹. For example, term 6 becomes 7 and term 7 becomes 6.
          denominator = genericGF.multiply(denominator, (term & 1) == 0 ? term | 1 : term & ~1);
        }
      }
      int magnitude = errorMagnitudes[i] = genericGF.multiply(errorEvaluator.evaluateAt(xiInverse), genericGF.inverse(denominator));
      // A nonzero generator base needs one extra factor of Xi⁻¹ on each magnitude.
      if (genericGF.generatorBase != 0) {
        errorMagnitudes[i] = genericGF.multiply(magnitude, xiInverse);
      }
    }
    for (int i = 0; i < errorLocations.length; i++) {
      int lastIndex = word.length - 1;
      int location = errorLocations[i];
      if (location == 0) {
        throw new IllegalArgumentException();
      }
      // logTable turns α^k into k, which counts positions from the end of the word. It uses the
      // untrimmed word.length, because stripping leading zeros does not move positions counted
      // from the end.
      int position = lastIndex - genericGF.logTable[location];
      if (position < 0) {
        throw new ReedSolomonException("Bad error location");
      }
      // Corrects the caller's array in place. Nothing is returned.
      word[position] ^= errorMagnitudes[i];
    }
  }

  public void notifyPreviewFailed() {
    // running is checked under the holder's lock, so the check and the send happen together for
    // other users of that lock.
    synchronized (((PreviewHolder) target).lock) {
      PreviewHolder previewHolder = (PreviewHolder) target;
      if (previewHolder.running) {
        previewHolder.handler.obtainMessage(R.id.zxing_preview_failed).sendToTarget();
      }
    }
  }
}
