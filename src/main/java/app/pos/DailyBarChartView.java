/*
 * Draws a bar chart of daily amounts in cents, one bar per entry of an insertion-ordered map from
 * date key to Long, in map order. The view keeps the caller's map rather than a copy, so changes
 * to it show on the next draw. Bars grow up or down from a zero line placed between the largest
 * and smallest value, with date labels along the bottom and, for short ranges, amount labels on
 * each bar.
 */
package app.pos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.jalvalin.pos.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DailyBarChartView extends View {
    public final LinkedHashMap values;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;

    public DailyBarChartView(MainActivity context, LinkedHashMap dailyTotals) {
        super(context);
        this.values = dailyTotals;
        density = getResources().getDisplayMetrics().density;
        setContentDescription("所选期间每日净收款柱状图");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LinkedHashMap values = this.values;
        if (values.isEmpty()) return;
        float margin = 12.0F * density;
        float width = getWidth() - margin * 2.0F;
        float axisY = getHeight() - 30.0F * density;
        float top = 24.0F * density;
        float chartHeight = axisY - top;
        // maxVal starts at 1 and minVal at 0, so the scale always spans zero and maxVal - minVal
        // is never zero, even when every value is 0 or all are negative.
        long maxVal = 1L;
        long minVal = 0L;
        Iterator it = values.values().iterator();
        while (it.hasNext()) {
            long v = ((Long) it.next()).longValue();
            maxVal = Math.max(maxVal, v);
            minVal = Math.min(minVal, v);
        }
        // Y position of the zero line
        float baseY = (float) maxVal * chartHeight / (maxVal - minVal) + top;
        Paint paint = this.paint;
        paint.setColor(Color.rgb(233, 236, 240));
        canvas.drawLine(margin, baseY, margin + width, baseY, paint);
        // Each entry gets an equal horizontal slot. The bar takes 65% of the slot, at least 1
        // pixel, and is centred in it.
        float slot = width / values.size();
        int index = 0;
        Iterator it2 = values.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry e = (Map.Entry) it2.next();
            long amount = ((Long) e.getValue()).longValue();
            float barWidth = Math.max(1.0F, 0.65F * slot);
            float left = margin + index * slot + (slot - barWidth) / 2.0F;
            // Maps an amount linearly into the plot area, with maxVal at top and minVal at axisY.
            // Example: max 500, min -100, chartHeight 300; amount 0 gives 250 + top, the same as
            // baseY, and amount -100 gives 300 + top, which is axisY.
            float valueY = (float) (maxVal - amount) * chartHeight / (maxVal - minVal) + top;
            if (((Long) e.getValue()).longValue() < 0) {
                paint.setColor(Color.rgb(170, 69, 58));
            } else {
                paint.setColor(Color.rgb(65, 86, 72));
            }
            // Taking the min and max of baseY and valueY lets the same call draw bars both above
            // and below the zero line.
            canvas.drawRect(left, Math.min(baseY, valueY), left + barWidth, Math.max(baseY, valueY), paint);
            paint.setColor(Color.rgb(139, 145, 154));
            paint.setTextSize(10.0F * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // With more than seven entries, date labels are thinned to the first bar, the last bar
            // and every fifth index so they do not overlap.
            if (values.size() <= 7 || index == 0 || index == values.size() - 1 || index % 5 == 0) {
                // Drops the first five characters of the date key and labels the bar with the
                // rest.
                String label = ((String) e.getKey()).substring(5);
                canvas.drawText(label, left + barWidth / 2.0F, 18.0F * density + axisY, paint);
            }
            if (values.size() <= 7) {
                // Amount labels appear only for seven entries or fewer, as cents divided by 100
                // with two decimals (-1250 shows as -12.50). They sit below the end of a negative
                // bar and above the end of a positive one.
                canvas.drawText(String.format(Locale.CHINA, "%.2f", ((Long) e.getValue()).longValue() / 100.0), left + barWidth / 2.0F,
                        ((Long) e.getValue()).longValue() < 0L ? 13.0F * density + valueY : valueY - 7.0F * density, paint);
            }
            index++;
        }
    }
}
