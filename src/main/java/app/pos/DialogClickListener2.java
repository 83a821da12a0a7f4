/*
 * Handles the confirm button of two dialogs, chosen by kind: kind 0 registers a member from a
 * phone and a name, and the other kind applies a custom report date range. Both read the two
 * EditTexts and validate them first. When validation fails they return without dismissing the
 * dialog.
 */
package app.pos;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public final class DialogClickListener2 implements View.OnClickListener {
	public final int kind;
	public final MainActivity activity;
	public final EditText input;
	public final EditText input2;
	public final AlertDialog dialog;

	public DialogClickListener2(int kind, AlertDialog dialog, EditText input, EditText input2, MainActivity activity) {
		this.kind = kind;
		this.activity = activity;
		this.input = input;
		this.input2 = input2;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0: {
				AlertDialog dialog = this.dialog;
				EditText input2 = this.input2;
				EditText input = this.input;
				MainActivity activity = this.activity;
				String phone = input.getText().toString().trim();
				// Accepts exactly 11 digits starting with 1. Anything else puts an error on the
				// field and sends no request.
				if (!phone.matches("1\\d{10}")) {
					input.setError("请输入正确手机号");
					return;
				}
				SafeJsonObject body = new SafeJsonObject();
				body.putObject("phone", phone);
				body.putObject("name", input2.getText().toString().trim());
				// The dialog is passed to DialogCallback as one of the two handlers, and
				// PosResponseHandler kind 10 is the other.
				activity.apiClient.request("POST", "/api/pos/members/register", body, activity.newRequestCallback(
						new DialogCallback(activity, dialog, 0), new PosResponseHandler(activity, 10)));
				return;
			}
			default: {
				AlertDialog dialog = this.dialog;
				EditText input2 = this.input2;
				EditText input = this.input;
				MainActivity activity = this.activity;
				String start = input.getText().toString().trim();
				String end = input2.getText().toString().trim();
				if (!OrderReportCache.isValidPeriod(start, end)) {
					activity.showToast("请输入有效日期，结束不得早于开始，最多 31 天");
					return;
				}
				// A custom range resets the channel and source filters to all and sets
				// reportPresetDays to 0.
				activity.reportStartDate = start; activity.reportEndDate = end;
				activity.reportChannel = "all"; activity.reportSource = "all";
				dialog.dismiss(); activity.reportPresetDays = 0;
				// reportMaxDays grows to at least the range length counted inclusively. For
				// example, a start and end six days apart give 6 + 1 = 7.
				activity.reportMaxDays = Math.max(activity.reportMaxDays,
						(int) ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1);
				// A cached feed that already covers the range for the current cache key is
				// rendered directly; otherwise the feed is loaded.
				if (activity.orderReportCache.covers(activity.buildCacheKey(), start, end)) activity.renderReport();
				else activity.loadReportFeed();
				return;
			}
		}
	}
}
