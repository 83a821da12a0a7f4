/*
 * Collects receipt lines for a text template and enforces limits as it goes. It accepts only 58 mm
 * or 80 mm paper (32 or 48 columns), at most 2048 lines, and a running character total, template
 * plus all line texts, of at most 65536.
 */
package app.pos;

import java.util.ArrayList;

public final class ReceiptBuilder {
    public final ArrayList lines = new ArrayList();
    public final int columns;
    public final String template;
    public int size;

    public ReceiptBuilder(String template, int paperWidthMm) {
        if (paperWidthMm != 58 && paperWidthMm != 80) throw new TemplateException("文字模板只支持58mm或80mm纸宽");
        columns = paperWidthMm == 58 ? 32 : 48;
        this.template = EscPosFormatter.validateText(template);
        size = this.template.length();
    }

    public final void addLine(int align, String left, String center, String right, boolean isBig) {
        // The line-count check runs before any text is validated, so the 2049th line is refused
        // whatever its content.
        if (lines.size() >= 2048) throw new TemplateException("小票内容过多");
        left = EscPosFormatter.validateText(left);
        String c = EscPosFormatter.validateText(center);
        right = EscPosFormatter.validateText(right);
        int lineLen = left.length() + c.length() + right.length();
        // Comparing size with 65536 - lineLen, rather than adding first, keeps the check from
        // overflowing. Example: size 65530 with a 10-character line is refused, because 65530 >
        // 65526.
        if (size > 65536 - lineLen) throw new TemplateException("小票文字超出上限");
        size += lineLen;
        lines.add(new ReceiptLine(align, left, c, right, isBig));
    }
}
