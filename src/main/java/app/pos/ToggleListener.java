/*
 * Checked-change handler chosen by mode: 0 sets a CouponVerifyPanel's read-only state and hint, 1
 * expands its records and queries them when opened, other modes select all or none of a
 * RefundDialog's items.
 */
package app.pos;

import android.widget.CompoundButton;

/**
 * The refund case ignores events while updates are suppressed, processing or awaiting
 * verification; checked sets each key to its maximum quantity, unchecked to 0.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener { public final Object target; public final int mode;public ToggleListener(int mode, Object target){this.mode=mode;this.target=target;}@Override public void onCheckedChanged(CompoundButton button, boolean checked){switch(mode){default:RefundDialog dialog=(RefundDialog)target;if(dialog.suppressCheckEvents||!dialog.dialogUpdatesAllowed()||dialog.processing||dialog.awaitingVerify) return;for(String key:dialog.maxQuantities.keySet()) dialog.selectedQuantities.put(key,checked?dialog.maxQuantities.get(key):0);dialog.refreshUi();return;case 1:CouponVerifyPanel panel=(CouponVerifyPanel)target;panel.recordsExpanded=checked;panel.renderRecords();panel.refreshButtons();if(checked) panel.queryRecords();return;case 0:CouponVerifyPanel verifyPanel=(CouponVerifyPanel)target;verifyPanel.readOnly=checked;verifyPanel.hintText.setText(checked?"只查询：不提交新的核销；原误核销仍可查询和撤销。":"扫描只查券，核对商品后由你确认核销。");verifyPanel.renderScanResult();verifyPanel.refreshButtons();return;}}}
