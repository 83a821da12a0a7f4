package app.pos;

import app.pos.data.PosHelper;
import app.pos.printer.RasterData;

public abstract class EscPosFormatter {
    public static final java.nio.charset.Charset gbk = java.nio.charset.Charset.forName("GBK");

    public static String validateText(String text) {
        if (text == null) throw new TemplateException("小票字段不能为空");
        if (text.length() > 8192) throw new TemplateException("小票字段超出长度上限");
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                i += 2;
                continue;
            }
            if (((codePoint < 32 && codePoint != '\n') || (codePoint >= 127 && codePoint <= 159)
                    || codePoint == 0x2028 || codePoint == 0x2029
                    || (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE))) {
                throw new TemplateException("小票字段含不允许的控制字符");
            }
            i += Character.charCount(codePoint);
        }
        return text.replace("\r\n", "\n");
    }

    public static int maxLineWidth(String text) {
        int result = 0;
        for (String line : text.split("\n", -1)) result = Math.max(result, displayWidth(line));
        return result;
    }

    public static java.util.ArrayList<String> wrapText(String text, int width) {
        if (width < 2) throw new TemplateException("文字模板列宽不足");
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        for (String line : text.split("\n", -1)) {
            int start = 0;
            int used = 0;
            for (int i = 0; i < line.length(); ) {
                int codePoint = line.codePointAt(i);
                int characterWidth = codePoint < 0x80 ? 1 : 2;
                if (used + characterWidth > width) {
                    lines.add(line.substring(start, i));
                    start = i;
                    used = 0;
                }
                used += characterWidth;
                i += Character.charCount(codePoint);
            }
            lines.add(line.substring(start));
        }
        return lines;
    }

    public static RasterData buildReceipt(ReceiptBuilder builder) {
        java.util.ArrayList<ReceiptLine> lines = builder.lines;
        if (lines.isEmpty()) throw new TemplateException("小票内容为空");
        String footer = builder.template;
        checkEncodable(footer);
        for (ReceiptLine line : lines) {
            checkEncodable(line.label);
            checkEncodable(line.value);
            checkEncodable(line.extra);
        }
        ReceiptBuilder2 raster = new ReceiptBuilder2(builder.columns);
        for (ReceiptLine line : lines) {
            switch (line.kind) {
                case 0 -> raster.writeColumns(line.label, line.value, line.bold, 1);
                case 1 -> raster.writeColumns(line.label, line.value, true, 2);
                case 5 -> {
                    PixelMask logo = PosHelper.resolvePlatform(line.label, "");
                    String text = "订单来源：\u0000".replace("\u0000", logo.title);
                    if (logo.pixelHex.isEmpty()) {
                        raster.writeColumns(text, "", true, 1);
                        break;
                    }
                    int width = raster.columns;
                    if (displayWidth(text) + 5 > width) throw new TemplateException("订单来源超出纸宽");
                    raster.setStyle(true, 1, false);
                    raster.writeBytes(27, 51, 24);
                    for (int row = 0; row < 2; row++) {
                        raster.writeBytes(27, 42, 33, 48, 0);
                        for (int x = 0; x < 48; x++) {
                            for (int group = 0; group < 3; group++) {
                                int value = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    if (logo.isPixelSet(x, row * 24 + group * 8 + bit)) {
                                        value |= 0x80 >> bit;
                                    }
                                }
                                raster.writeBytes(value);
                            }
                        }
                        if (row == 0) raster.writeText(" " + text);
                        if (raster.lineCount >= 2048) throw new TemplateException("文字小票行数超出上限");
                        raster.writeBytes('\n');
                        raster.lineCount++;
                        raster.height += 24;
                    }
                    raster.writeBytes(27, 51, 28);
                }
                case 2 -> {
                    int half = raster.columns / 2;
                    if (line.label.indexOf('\n') >= 0 || line.value.indexOf('\n') >= 0
                            || line.value.isEmpty() || displayWidth(line.label) + displayWidth(line.value) + 1 > half) {
                        int scale = maxLineWidth(line.label) <= half ? 2 : 1;
                        for (String text : wrapText(line.label, raster.columns / scale)) {
                            raster.writeLine(text, true, scale, true, false);
                        }
                        if (!line.value.isEmpty()) {
                            for (String text : wrapText(line.value, half)) {
                                raster.writeLine(text, true, 2, false, true);
                            }
                        }
                    } else {
                        raster.setStyle(true, 2, true);
                        raster.writeText(line.label);
                        raster.setStyle(true, 2, false);
                        raster.writeText(repeatChar(' ', half - displayWidth(line.label) - displayWidth(line.value)));
                        raster.writeText(line.value);
                        raster.newLine(2);
                    }
                }
                case 3 -> {
                    int paperWidth = raster.columns;
                    int nameWidth = Math.max(4, maxLineWidth(line.label));
                    int extraWidth = Math.max(6, maxLineWidth(line.extra));
                    int itemWidth = paperWidth - nameWidth - extraWidth - 2;
                    boolean bold = line.bold;
                    String name = line.label;
                    String quantity = line.value;
                    String amount = line.extra;
                    if (itemWidth < 4) {
                        raster.writeColumns(name + " × " + quantity, "", bold, 1);
                        raster.writeColumns(footer, amount, bold, 1);
                        break;
                    }
                    java.util.ArrayList<String> nameLines = wrapText(name, nameWidth);
                    java.util.ArrayList<String> quantityLines = wrapText(quantity, itemWidth);
                    java.util.ArrayList<String> amountLines = wrapText(amount, extraWidth);
                    int rows = Math.max(quantityLines.size(), Math.max(nameLines.size(), amountLines.size()));
                    for (int index = 0; index < rows; index++) {
                        String nameText = index < nameLines.size() ? nameLines.get(index) : "";
                        String quantityText = index < quantityLines.size() ? quantityLines.get(index) : "";
                        String amountText = index < amountLines.size() ? amountLines.get(index) : "";
                        raster.writeLine(nameText
                                + repeatChar(' ', nameWidth - displayWidth(nameText) + 1)
                                + quantityText
                                + repeatChar(' ', itemWidth - displayWidth(quantityText) + 1
                                + extraWidth - displayWidth(amountText))
                                + amountText, bold, 1, false, false);
                    }
                }
                case 4 -> raster.writeLine(repeatChar('-', builder.columns), false, 1, false, false);
                default -> throw new TemplateException("未知小票内容类型");
            }
        }
        raster.setStyle(false, 1, false);
        raster.writeBytes(28, 46);
        raster.writeBytes(27, 50);
        raster.writeBytes(27, 100, 4);
        raster.height += 120;
        return new RasterData(raster.output.toByteArray(), raster.height);
    }

    public static void checkEncodable(String value) {
        try {
            java.nio.ByteBuffer encoded = gbk.newEncoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .encode(java.nio.CharBuffer.wrap(value));
            byte[] consumed = new byte[encoded.remaining()];
            encoded.get(consumed);
            int expected = 0;
            for (int i = 0; i < value.length(); ) {
                int codePoint = value.codePointAt(i);
                expected += codePoint < 0x80 ? 1 : 2;
                i += Character.charCount(codePoint);
            }
            if (consumed.length != expected) {
                throw new InvalidReportException("文字模板不支持此字符编码");
            }
        } catch (java.nio.charset.CharacterCodingException exception) {
            for (int i = 0; i < value.length(); ) {
                int codePoint = value.codePointAt(i);
                if (!gbk.newEncoder().canEncode(new String(Character.toChars(codePoint)))) {
                    throw new InvalidReportException("文字模板不支持字符 U+"
                            + Integer.toHexString(codePoint).toUpperCase(java.util.Locale.ROOT));
                }
                i += Character.charCount(codePoint);
            }
            throw new InvalidReportException("文字模板不支持此字符编码");
        }
    }

    public static String repeatChar(char value, int count) {
        if (count < 0 || count > 48) throw new TemplateException("文字模板间距无效");
        StringBuilder result = new StringBuilder(count);
        for (int index = 0; index < count; index++) result.append(value);
        return result.toString();
    }

    public static int displayWidth(String value) {
        int result = 0;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            if (codePoint == '\n') throw new TemplateException("内部排版行包含换行");
            result += codePoint < 0x80 ? 1 : 2;
            i += Character.charCount(codePoint);
        }
        return result;
    }
}
