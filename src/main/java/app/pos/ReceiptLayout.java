/*
 * Turns receipt content into a list of positioned draw items (ReceiptTextItem, MatrixPainter and
 * RectPainter objects). The page is 164 units wide at 58 characters a line and 227 otherwise. Each
 * add method measures text with a Paint, places it at cursorY and moves cursorY down past it, so
 * calls must come in print order. Text that does not fit falls back to stacked lines.
 */
package app.pos;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReceiptLayout implements ReceiptWriter {
    public final ArrayList items = new ArrayList();
    public final float pageWidth;
    public final float contentWidth;
    public final String title;
    public float cursorY = 6f;

    public ReceiptLayout(String title, int lineChars) {
        float margin = 6f; pageWidth = lineChars == 58 ? 164f : 227f;
        this.contentWidth = pageWidth - margin; this.title = title;
    }

    public static Paint createPaint(float textSizeMm, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK); paint.setTextSize(textSizeMm);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    public static ArrayList<String> wrapText(String value, Paint paint, float maxWidth) {
        ArrayList<String> lines = new ArrayList<String>();
        // The -1 limit keeps empty lines, and the do-while emits one empty string for each, so
        // every call returns at least one line.
        for (String source : value.split("\r?\n", -1)) {
            String remaining = source;
            do {
                int count = paint.breakText(remaining, true, Math.max(1f, maxWidth), null);
                // At least one character or code point is taken per line, so a width too narrow
                // for any text still advances. A cut that would split a surrogate pair is moved to
                // keep the whole pair on one line.
                if (count <= 0) count = Math.min(1, remaining.length());
                if (count > 0 && count < remaining.length() && Character.isHighSurrogate(remaining.charAt(count - 1))) {
                    count--;
                }
                if (count == 0 && !remaining.isEmpty()) count = Character.charCount(remaining.codePointAt(0));
                lines.add(remaining.substring(0, count)); remaining = remaining.substring(count);
            } while (!remaining.isEmpty());
        }
        return lines;
    }

    public final void addText(String text, float x, float baseline, Paint paint) {
        items.add(new ReceiptTextItem(text, x, baseline, paint));
    }

    @Override
    public final void addDivider() {
        cursorY += 4f;
        Paint paint = createPaint(1f, false); paint.setStrokeWidth(0.6f);
        items.add(new MatrixPainter(this, cursorY, paint, 1)); cursorY += 6f;
    }

    @Override
    public final void addOrderSource(PixelMask source) {
        // Without pixel data the source is a plain bold line. Otherwise the text sits at x 29
        // beside an 18-unit badge and is centred on it vertically.
        if (source.pixelHex.isEmpty()) { addLine("订单来源：" + source.title, "", 11.5f, true); return; }
        float badgeHeight = 18f;
        Paint text = createPaint(11.5f, true);
        float top = cursorY; float textTop = top + (badgeHeight - text.getFontSpacing()) / 2f - text.ascent();
        Paint paint = createPaint(1f, false); items.add(new MatrixPainter(source, top, paint, 0));
        addText("订单来源：" + source.title, 29f, textTop, text);
        cursorY += Math.max(badgeHeight, text.getFontSpacing()) + 3f;
    }

    @Override
    public final void addSpacing() { cursorY += 3f; }

    @Override
    public final void addRow(String left, String right) {
        Paint p = createPaint(24f, true); float textLimit = contentWidth - 6f;
        float maxLabelWidth = right.isEmpty() ? textLimit : textLimit * 0.62f;
        while (p.measureText(left) + 8f > maxLabelWidth && p.getTextSize() > 10f) p.setTextSize(p.getTextSize() - 1f);
        if (p.measureText(left) + 8f > maxLabelWidth) {
            addLine(left, "", 10.5f, true); if (!right.isEmpty()) addLine("", right, 20f, true); return;
        }
        float top = cursorY; float pillW = p.measureText(left) + 8f;
        // pillH is an absolute bottom y, not a height: top plus font spacing plus 4.
        float pillH = cursorY + p.getFontSpacing() + 4f;
        Paint paint = createPaint(1f, false); items.add(new RectPainter(top, pillW, pillH, paint));
        p.setColor(Color.WHITE); addText(left, 10f, cursorY + 2f - p.ascent(), p);
        Paint values = createPaint(20f, true);
        if (!right.isEmpty() && values.measureText(right) + pillW + 6f > textLimit) {
            cursorY = pillH + 2f; addLine(right, "", 20f, true); cursorY += 2f;
        } else {
            if (!right.isEmpty()) addText(right, contentWidth - values.measureText(right), cursorY + 2f - values.ascent(), values);
            cursorY = Math.max(pillH, top + values.getFontSpacing() + 4f) + 2f;
        }
    }

    @Override
    public final void addLine(String left, String right, float textSizeMm, boolean bold) {
        Paint paint = createPaint(textSizeMm, bold); float leftLimit = contentWidth - 6f;
        // The fit test uses the unwrapped left width. If both texts and a 6-unit gap exceed the
        // limit, left is printed alone first, and right is then wrapped and right-aligned below
        // it.
        boolean sameLine = right.isEmpty() || !(paint.measureText(right) + paint.measureText(left) + 6f > leftLimit);
        if (!sameLine) {
            addLine(left, "", textSizeMm, bold);
            for (String part : wrapText(right, paint, leftLimit)) {
                addText(part, contentWidth - paint.measureText(part), cursorY - paint.ascent(), paint); cursorY += paint.getFontSpacing() + 1f;
            }
            return;
        }
        // Otherwise left wraps into the space that right leaves, and right appears only on the
        // first line. Example: on a 58-character page leftLimit is 152, so a value 40 wide leaves
        // 106 for left.
        float gap = right.isEmpty() ? leftLimit : leftLimit - paint.measureText(right) - 6f;
        ArrayList<String> leftLines = wrapText(left, paint, gap); List<String> rightLines = Collections.singletonList(right);
        float step = paint.getFontSpacing() + 1f;
        for (int i = 0; i < Math.max(leftLines.size(), rightLines.size()); i++) {
            float baseline = cursorY - paint.ascent();
            if (i < leftLines.size()) addText(leftLines.get(i), 6f, baseline, paint);
            if (i < rightLines.size()) { String value = rightLines.get(i); addText(value, contentWidth - paint.measureText(value), baseline, paint); }
            cursorY += step;
        }
    }

    @Override
    public final void addColumns(String name, String quantity, String amount, boolean bold) {
        Paint paint = createPaint(12f, bold);
        float amountColumn = Math.max(30f, paint.measureText(amount));
        float nameColumn = Math.max(24f, paint.measureText(name)) + 6f + 4f;
        // Quantity gets the space between the name column and a right amount column at least 30
        // wide. When that space is under twice the text size, which is 24 at size 12, the row
        // falls back to two lines.
        float quantityWidth = contentWidth - amountColumn - 5f - nameColumn;
        if (quantityWidth < paint.getTextSize() * 2f) {
            addLine(name + " × " + quantity, "", 12f, bold); addLine(title, amount, 12f, bold); return;
        }
        ArrayList<String> quantityLines = wrapText(quantity, paint, quantityWidth);
        float firstBaseline = cursorY - paint.ascent();
        addText(name, 6f, firstBaseline, paint);
        addText(amount, contentWidth - paint.measureText(amount), firstBaseline, paint);
        // Name and amount share the first baseline. Each quantity line advances cursorY, and
        // wrapText returns at least one line, so the row always moves down.
        for (String line : quantityLines) {
            addText(line, nameColumn, cursorY - paint.ascent(), paint); cursorY += paint.getFontSpacing() + 1f;
        }
    }
}
