/*
 * Builds a byte stream of printer commands and encoded text for a receipt laid out in a fixed
 * number of character columns. The constructor writes the start-up command bytes. Each writeLine
 * or writeColumns call then sets the style, writes the text and ends the line. lineCount and
 * height track the lines written, with height adding 52 for double-size lines and 28 for normal
 * ones. Going past 131072 output bytes or 2048 lines throws TemplateException, and text the gbk
 * charset cannot encode throws InvalidReportException.
 */
package app.pos;

public final class ReceiptBuilder2 {

	public final int columns;

	public final java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(2048);

	/**
	 * -1 matches no size, so the constructor's first setStyle always writes the size commands.
	 */
	public int currentSize = -1;

	public int lineCount;

	public boolean bold;

	public int height;

	public boolean reversed;

	public ReceiptBuilder2(int columns) {
		this.columns = columns;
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
		// The 131072-byte cap is checked as a subtraction so the sum cannot overflow int.
		if (length < 0 || output.size() > 131072 - length)
			throw new app.pos.TemplateException("文字小票数据超出上限");
		for (int int2 : ints) {
			output.write(int2);
		}
	}

	public final void newLine(int size) {
		if (lineCount >= 2048)
			throw new app.pos.TemplateException("文字小票行数超出上限");
		writeBytes(10);
		lineCount++;
		// The height step equals the last value setStyle writes for the same size, 52 or 28.
		height += size == 2 ?
				52 : 28;
	}

	public final void writeLine(String text, boolean boldText, int size, boolean reverse, boolean alignRight) {
		// Double size halves the width in columns, so 32 columns at size 2 give 16. Text wider
		// than that throws rather than wrapping. Right alignment pads with spaces equal to the
		// width minus the text's display width.
		int width = columns / size;
		if (app.pos.EscPosFormatter.displayWidth(text) > width)
			throw new app.pos.TemplateException("内部排版超出纸宽");
		setStyle(boldText, size, reverse);
		if (alignRight)
			writeText(app.pos.EscPosFormatter.repeatChar(' ', width - app.pos.EscPosFormatter.displayWidth(text)));
		writeText(text);
		newLine(size);
	}

	public final void writeColumns(String left, String right, boolean boldText, int size) {
		int width = columns / size;
		boolean leftSingleLine = left.indexOf('\n') < 0;
		boolean rightSingleLine = right.indexOf('\n') < 0;
		if (leftSingleLine && rightSingleLine && !right.isEmpty()) {
			int leftWidth = app.pos.EscPosFormatter.displayWidth(left);
			int rightWidth = app.pos.EscPosFormatter.displayWidth(right);
			// Both parts go on one line when they fit with at least one space between them. With
			// 32 columns, a left part 10 wide and a right part 6 wide give 17 <= 32, so 16 spaces
			// go between them.
			if (leftWidth + rightWidth + 1 <= width) {
				writeLine(left + app.pos.EscPosFormatter.repeatChar(' ', width - app.pos.EscPosFormatter.displayWidth(left) - app.pos.EscPosFormatter.displayWidth(right)) + right, boldText, size, false, false);
				return;
			}
		}
		// Otherwise the left part is wrapped onto its own lines, which also happens when both
		// parts are empty. The right part follows on right-aligned lines.
		if (!left.isEmpty() || right.isEmpty()) {
			for (String string : app.pos.EscPosFormatter.wrapText(left, width)) {
				writeLine(string, boldText, size, false, false);
			}
		}
		if (!right.isEmpty()) {
			// Falls back to normal size when the right text does not fit in double size.
			if (size == 2 && app.pos.EscPosFormatter.maxLineWidth(right) > width)
				size = 1;
			int rightLineWidth = columns / size;
			for (String string2 : app.pos.EscPosFormatter.wrapText(right, rightLineWidth)) {
				writeLine(string2, boldText, size, false, true);
			}
		}
	}

	// Emits the size, bold and reverse-printing commands only when the state changes.
	public final void setStyle(boolean boldText, int size, boolean reverse) {
		if (size != currentSize) {
			writeBytes(29, 33, size == 2 ? 17 : 0);
			writeBytes(28, 33, size == 2 ? 12 : 0);
			writeBytes(27, 51, size == 2 ? 52 : 28);
			currentSize = size;
		}
		if (bold != boldText) {
			writeBytes(27, 69, boldText ? 1 : 0);
			bold = boldText;
		}
		if (reversed != reverse) {
			writeBytes(29, 66, reverse ? 1 : 0);
			reversed = reverse;
		}
	}

	public final void writeText(String str) {
		try {
			// Encoding reports bad or unmappable characters instead of replacing them, so
			// unsupported text makes the receipt fail.
			java.nio.ByteBuffer encode = app.pos.EscPosFormatter.gbk.newEncoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.encode(java.nio.CharBuffer.wrap(str));
			byte[] bytes = new byte[encode.remaining()];
			encode.get(bytes);
			if (bytes.length < 0 || output.size() > 131072 - bytes.length)
				throw new app.pos.TemplateException("文字小票数据超出上限");
			output.write(bytes, 0, bytes.length);
		} catch (java.nio.charset.CharacterCodingException exception) {
			throw new app.pos.InvalidReportException("文字模板不支持此字符编码");
		}
	}
}
