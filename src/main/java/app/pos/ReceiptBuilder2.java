package app.pos;

/**
 * Builds ESC/POS text receipt bytes, limited to 131072 bytes and 2048 lines. Both limits throw
 * TemplateException.
 */
public final class ReceiptBuilder2 {

	public final int 纸宽点数;

	public final java.io.ByteArrayOutputStream indicator = new java.io.ByteArrayOutputStream(2048);

	/**
	 * -1 matches no size, so the first setStyle always sends the size commands.
	 */
	public int forBegin = -1;

	public int lineCount;

	public boolean bold;

	public int 纸高度;

	public boolean reversed;

	public ReceiptBuilder2(int paperWidth) {
		纸宽点数 = paperWidth;
		// Resets the printer and its text modes before the first line.
		writeBytes(27, 64);
		writeBytes(27, 97, 0);
		writeBytes(27, 77, 0);
		writeBytes(27, 32, 0);
		writeBytes(28, 38);
		writeBytes(28, 83, 0, 0);
		writeBytes(27, 69, 0);
		writeBytes(29, 66, 0);
		setStyle(false, 1, false);
	}

	public final void writeBytes(int... ints) {
		int length = ints.length;
		// Subtracting from the limit keeps the check free of int overflow.
		if (length < 0 || indicator.size() > 131072 - length)
			throw new app.pos.TemplateException("文字小票数据超出上限");
		for (int int2 : ints) {
			indicator.write(int2);
		}
	}

	public final void newLine(int before) {
		if (lineCount >= 2048)
			throw new app.pos.TemplateException("文字小票行数超出上限");
		writeBytes(10);
		lineCount++;
		// Tracks printed height using the same line spacing setStyle sets: 52 for double size, 28
		// otherwise.
		纸高度 += before == 2 ?
				52 : 28;
	}

	public final void writeLine(String before, boolean str, int after, boolean bool, boolean bool2) {
		// Columns available at this size. For example, a width of 48 gives 24 columns at size 2.
		int i = 纸宽点数 / after;
		if (app.pos.EscPosFormatter.displayWidth(before) > i)
			throw new app.pos.TemplateException("内部排版超出纸宽");
		setStyle(str, after, bool);
		// When set, left padding right-aligns the text.
		if (bool2)
			writeTextp(app.pos.EscPosFormatter.repeatChar(' ', i - app.pos.EscPosFormatter.displayWidth(before)));
		writeTextp(before);
		newLine(after);
	}

	public final void writeColumns(String left, String right, boolean str, int after) {
		int i = 纸宽点数 / after;
		boolean bool = left.indexOf('\n') < 0;
		boolean bool2 = right.indexOf('\n') < 0;
		if (bool && bool2 && !right.isEmpty()) {
			int i2 = app.pos.EscPosFormatter.displayWidth(left);
			int i3 = app.pos.EscPosFormatter.displayWidth(right);
			// The +1 keeps at least one space between the two columns.
			if (i2 + i3 + 1 <= i) {
				writeLine(left + app.pos.EscPosFormatter.repeatChar(' ', i - app.pos.EscPosFormatter.displayWidth(left) - app.pos.EscPosFormatter.displayWidth(right)) + right, str, after, false, false);
				return;
			}
		}
		// Left text is printed when it is non-empty, or when right is empty.
		if (!left.isEmpty() || right.isEmpty()) {
			for (String string : app.pos.EscPosFormatter.wrapText(left, i)) {
				writeLine(string, str, after, false, false);
			}
		}
		if (!right.isEmpty()) {
			// Falls back to normal size when the right text does not fit in double size.
			if (after == 2 && app.pos.EscPosFormatter.maxLineWidth(right) > i)
				after = 1;
			int i2 = 纸宽点数 / after;
			for (String string2 : app.pos.EscPosFormatter.wrapText(right, i2)) {
				writeLine(string2, str, after, false, true);
			}
		}
	}

	// Emits the size, bold and reverse-printing commands only when the state changes.
	public final void setStyle(boolean bool, int isDoubleSize, boolean before) {
		if (isDoubleSize != forBegin) {
			writeBytes(29, 33, isDoubleSize == 2 ? 17 : 0);
			writeBytes(28, 33, isDoubleSize == 2 ? 12 : 0);
			writeBytes(27, 51, isDoubleSize == 2 ? 52 : 28);
			forBegin = isDoubleSize;
		}
		if (bold != bool) {
			writeBytes(27, 69, bool ? 1 : 0);
			bold = bool;
		}
		if (reversed != before) {
			writeBytes(29, 66, before ? 1 : 0);
			reversed = before;
		}
	}

	public final void writeTextp(String str) {
		try {
			java.nio.ByteBuffer encode = app.pos.EscPosFormatter.gbk.newEncoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.encode(java.nio.CharBuffer.wrap(str));
			byte[] bytes = new byte[encode.remaining()];
			encode.get(bytes);
			if (bytes.length < 0 || indicator.size() > 131072 - bytes.length)
				throw new app.pos.TemplateException("文字小票数据超出上限");
			indicator.write(bytes, 0, bytes.length);
		} catch (java.nio.charset.CharacterCodingException exception) {
			// Characters that GBK cannot encode fail the template rather than being replaced.
			throw new app.pos.InvalidReportException("文字模板不支持此字符编码");
		}
	}
}
