/*
 * Lays out and draws paged text from the inherited cell store onto an off-screen image, then
 * copies that image to the screen in paint. Each cell read through byteAt carries a symbol in its
 * low 8 bits and a style above them. layoutLine measures one line at a time into slots of a ring
 * of per-line arrays. scroll and setSetting fill the screen with such lines from topLine, and
 * renderPage draws them with optional justification and progress markers. Keys scroll by line or
 * page, or start a low-priority thread that steps the text until stopScrolling clears running and
 * joins it. Several locks guard the shared scroll state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScrollCanvas
	extends BookImageCache
	implements Runnable {

	/**
	 * Guarded by stateLock; run keeps stepping while it is true.
	 */
	private boolean running = false;
	/**
	 * run turns 1 and 2 into line and page steps, 3 into one pixel back, and any other value into
	 * one pixel forward.
	 */
	private int scrollMode = 0;
	/**
	 * Milliseconds slept between automatic steps; startScrolling never stores a negative value.
	 */
	private long frameDelay = 100L;
	private Object dataLock = new Object();
	private Object stateLock = new Object();
	private Object drawLock = new Object();
	private Object settingsLock = new Object();
	public Thread thread = null;
	protected int width;
	protected int height;
	protected Graphics bufferGraphics = null;
	protected Image buffer = null;
	/**
	 * The line arrays have one slot per pixel row and are used as a ring starting at topLine, so
	 * height lines of at least one pixel each fit.
	 */
	protected int[] lineStart = null;
	protected int[] lineEnd = null;
	/**
	 * The space count sits above bit 16 and the cell count in the low 16 bits; the sign bit marks
	 * a line that ends a paragraph.
	 */
	protected int[] lineFlags = null;
	/**
	 * Line width in the high 16 bits and line height, spacing included, in the low 16 bits.
	 */
	protected int[] lineMetrics = null;
	/**
	 * Cells skipped before the drawn run in the high 16 bits, and drawn cells in the low 16 bits.
	 */
	protected int[] lineOffsets = null;
	/**
	 * Ring slot of the first visible line; lastLine is the slot of the last drawn line with a
	 * positive height.
	 */
	protected int topLine = -1;
	protected int lastLine;
	protected int visibleCount;
	/**
	 * Bottom of the last drawn line, measured from the screen top; pixel scrolling uses it to stop
	 * at the end of the text.
	 */
	protected int drawnHeight;
	/**
	 * Index bit 0 selects bold, bit 1 italic and bit 2 underlined.
	 */
	protected Font[] fonts = new Font[8];
	protected Font font;
	/**
	 * Style of the last cell that set the font: bits 0 to 2 pick the font and bits 4 to 7 the
	 * palette entry, so font and colour change only when a cell's style differs.
	 */
	protected int styleCode;
	/**
	 * Pixels of the top line hidden above the screen.
	 */
	protected int scrollOffset;

	public TextScrollCanvas() {
		for (int index = 0; index < 8; ++index) {
			this.fonts[index] = null;
		}
		this.rebuild();
	}

	public final void rebuild() {
		// The scroll thread stops before the arrays it draws with are replaced.
		this.stopScrolling();
		if (this.bufferGraphics != null) {
			this.bufferGraphics = null;
		}
		if (this.buffer != null) {
			this.buffer = null;
		}
		if (this.lineStart != null) {
			this.lineStart = null;
		}
		if (this.lineEnd != null) {
			this.lineEnd = null;
		}
		if (this.lineFlags != null) {
			this.lineFlags = null;
		}
		if (this.lineMetrics != null) {
			this.lineMetrics = null;
		}
		if (this.lineOffsets != null) {
			this.lineOffsets = null;
		}
		for (int index = 0; index < 8; ++index) {
			if (this.fonts[index] != null) {
				this.fonts[index] = null;
			}
		}
		// registers[11] and registers[12] hold the canvas size stored by paint; bit 0 of
		// registers[6] swaps them.
		this.width = (this.registers[6] & 1) == 0 ? this.registers[11] : this.registers[12];
		this.height = (this.registers[6] & 1) == 0 ? this.registers[12] : this.registers[11];
		// If the width is zero or less, nothing is allocated and the arrays stay null.
		if (this.width > 0) {
			this.buffer = Image.createImage(this.width, this.height);
			if (this.buffer != null) {
				this.bufferGraphics = this.buffer.getGraphics();
			}
			this.lineStart = new int[this.height];
			this.lineEnd = new int[this.height];
			this.lineFlags = new int[this.height];
			this.lineMetrics = new int[this.height];
			this.lineOffsets = new int[this.height];
			// registers[2] of 1 gives medium and 2 gives large; any other value gives small.
			int fontSize = Font.SIZE_SMALL;
			if (this.registers[2] == 1) {
				fontSize = Font.SIZE_MEDIUM;
			} else if (this.registers[2] == 2) {
				fontSize = Font.SIZE_LARGE;
			}
			this.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			this.fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
			this.fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
			this.fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
			this.fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, fontSize);
			this.fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSize);
			this.fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
			this.fonts[7] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
			this.styleCode = 0;
			this.font = this.fonts[this.styleCode & 7];
			this.bufferGraphics.setFont(this.font);
			this.bufferGraphics.setColor(this.palette[this.styleCode >> 4 & 15]);
			// Position 13 is clamped to the text and lays out the first page from resumePosition.
			this.setSetting(13, this.resumePosition);
		}
	}

	// Lays out one line of the ring buffer starting at the given position,
	// walking forwards (direction 1) or backwards (direction -1); returns its height.
	private int layoutLine(int line, int direction, int start) {
		// A slot already laid out from this position in this direction is reused without measuring
		// again.
		if (direction > 0) {
			if (this.lineStart[line] == start) {
				return this.lineMetrics[line] & 65535;
			}
		} else if (this.lineEnd[line] == start) {
			return this.lineMetrics[line] & 65535;
		}
		int pos = start;
		int lineWidth = 0;
		int lineHeight = 0;
		int spaces = 0;
		int wordLength = 0;
		int wordWidth = 0;
		// State 0 skips leading spaces, 1 collects drawn cells, 2 takes trailing spaces after a
		// break, and 3 stops; counts[] tallies cells for states 0 to 2.
		int state = 0;
		int[] counts = new int[3];
		for (int i = 0; i < 3; ++i) {
			counts[i] = 0;
		}
		if (pos >= this.textStart || this.textEnd <= pos) {
			boolean startsAtNewline = false;
			// Walking backwards from a newline, that newline closes this line and is counted as
			// its final cell.
			if (direction < 0 && (this.byteAt(pos) & 255) == this.newlineIndex) {
				counts[0] = counts[0] + 1;
				--pos;
				startsAtNewline = true;
			}
			while (state != 3 && this.textStart <= pos && pos < this.textEnd) {
				int cell = this.byteAt(pos);
				int symbol = cell & 255;
				if (symbol != this.newlineIndex) {
					if (symbol == this.spaceIndex) {
						++spaces;
					}
					if (state == 1) {
						int charWidth;
						int charHeight;
						if (symbol != this.carriageReturnIndex) {
							int style;
							// The font is switched during measuring too, so widths match the style
							// used when drawing.
							if ((style = cell >> 8) != this.styleCode) {
								this.font = this.fonts[style & 7];
								this.bufferGraphics.setFont(this.font);
								this.bufferGraphics.setColor(this.palette[style >> 4 & 15]);
								this.styleCode = style;
							}
							charWidth = this.font.charWidth(this.alphabet[symbol]);
							charHeight = this.font.getHeight();
						} else {
							// Cells with the carriage-return symbol are image cells, with width in
							// the low 16 bits of cacheLoadedDims and height above them.
							int image = this.loadImage(pos);
							charWidth = this.cacheLoadedDims[image] & 65535;
							charHeight = this.cacheLoadedDims[image] >> 16 & 65535;
						}
						if (lineWidth + charWidth >= this.width) {
							++state;
							// A single cell wider than the line is still taken, so each line
							// advances by at least one cell.
							if (counts[1] == 0) {
								++counts[1];
								lineWidth = charWidth;
								lineHeight = charHeight;
							}
							// A space at the break is not counted as drawn; state 2 counts it as
							// trailing instead.
							if (symbol == this.spaceIndex) {
								--spaces;
								continue;
							}
							// With word wrap in registers[1], the unfinished word goes to the next
							// line. For example, counts[1] of 10 with a word of 3 leaves 7 drawn
							// cells. A word filling the whole line is split at the width.
							if (this.registers[1] == 1) {
								// move the unfinished word to the next line
								if (counts[1] != wordLength) {
									counts[1] = counts[1] - wordLength;
									lineWidth -= wordWidth;
								}
								state = 3;
							}
							continue;
						}
						++wordLength;
						wordWidth += charWidth;
						// A symbol index below wordBreakCount ends a word, so wrapping can fall
						// right after it.
						if (symbol < this.wordBreakCount) {
							wordLength = 0;
							wordWidth = 0;
						}
						pos += direction;
						lineWidth += charWidth;
						lineHeight = Math.max(lineHeight, charHeight);
						counts[state] = counts[state] + 1;
						continue;
					}
					// In states 0 and 2, spaces are consumed and counted without adding width.
					if (symbol == this.spaceIndex) {
						pos += direction;
						counts[state] = counts[state] + 1;
						continue;
					}
					if (symbol == this.newlineIndex) {
						pos += direction;
						counts[state] = counts[state] + 1;
					}
					// A non-space cell moves state 0 to collecting without advancing pos, and ends
					// the scan in state 2.
					++state;
					continue;
				}
				// An empty line, or one closed by the newline it started on, is at least 8 pixels
				// high.
				if (counts[0] + counts[1] == 0 || startsAtNewline) {
					lineHeight = Math.max(lineHeight, 8);
				}
				// Forwards, the newline ends this line as its last cell. Backwards, a newline met
				// after drawn text belongs to the previous line and is left out.
				if (!startsAtNewline) {
					if (state != 1) {
						counts[state] = counts[state] + 1;
					} else if (direction > 0) {
						counts[2] = counts[2] + 1;
					}
				}
				state = 3;
			}
		}
		// registers[0] adds line spacing, and a result of zero or less becomes 1. A line holding
		// only spaces or a newline gets 8.
		if (lineHeight != 0) {
			if ((lineHeight += this.registers[0]) <= 0) {
				lineHeight = 1;
			}
		} else if (counts[0] + counts[2] > 0) {
			lineHeight = 8;
		}
		// Backwards, start moves from the last cell to the first. For example, start 50 with
		// counts 1, 5 and 2 gives 43.
		if (direction == -1) {
			start -= counts[0] + counts[1] + counts[2] - 1;
		}
		// The leading part in text order is counts[0] forwards and counts[2] backwards. For
		// example, forwards with start 10, counts[0] 2 and counts[1] 5, last is 16.
		int last = start + counts[1 - direction] + counts[1] - 1;
		int total = counts[0] + counts[1] + counts[2];
		boolean endsWithNewline = false;
		if (total > 0 && (this.byteAt(start + counts[0] + counts[1] + counts[2] - 1) & 255) == this.newlineIndex) {
			endsWithNewline = true;
		}
		int spaceWidth = this.font.charWidth(' ');
		// Spaces at the end of the drawn run move into the trailing count, counts[2] forwards or
		// counts[0] backwards, and their width is removed so justification measures only printed
		// text.
		if (start < last) {
			while ((this.byteAt(last) & 65535) == this.spaceIndex && last < this.textEnd) {
				counts[1] = counts[1] - 1;
				counts[1 + direction] = counts[1 + direction] + 1;
				--last;
				--spaces;
				lineWidth -= spaceWidth;
			}
		}
		// Backwards, spaces at the start of the drawn run move into counts[2], the leading part in
		// text order.
		if (direction < 0) {
			int first = start + counts[2];
			while ((this.byteAt(first) & 65535) == this.spaceIndex && first < this.textEnd) {
				counts[1] = counts[1] - 1;
				counts[2] = counts[2] + 1;
				++first;
				--spaces;
				lineWidth -= spaceWidth;
			}
		}
		// The line also ends a paragraph when it reaches totalLength or the next cell is a
		// newline.
		if ((total = counts[0] + counts[1] + counts[2]) > 0 && (start + total >= this.totalLength || (this.byteAt(start + total) & 255) == this.newlineIndex)) {
			endsWithNewline = true;
		}
		int count = counts[0] + counts[1] + counts[2];
		this.lineStart[line] = start;
		this.lineEnd[line] = start + count - 1;
		this.lineFlags[line] = spaces << 16 | count;
		this.lineMetrics[line] = lineWidth << 16 | lineHeight;
		// The skip is stored in text order, so renderPage treats lines from either direction
		// alike.
		this.lineOffsets[line] = counts[1 - direction] << 16 | counts[1];
		if (endsWithNewline) {
			this.lineFlags[line] = this.lineFlags[line] | Integer.MIN_VALUE;
		}
		return lineHeight;
	}

	private void renderPage() {
		synchronized (this.drawLock) {
			int remaining;
			if ((remaining = this.visibleCount) > 0) {
				// registers[13] follows the top line, so it records the current reading position.
				this.registers[13] = this.lineStart[this.topLine];
			}
			this.bufferGraphics.setStrokeStyle(Graphics.SOLID);
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.fillRect(0, 0, this.width, this.height);
			this.bufferGraphics.setColor(this.palette[this.styleCode >> 4 & 15]);
			int line = this.topLine;
			int top = - this.scrollOffset;
			// Lines are drawn from topLine, wrapping at height, starting scrollOffset pixels above
			// the screen.
			while (remaining > 0) {
				int flags = this.lineFlags[line] >> 16;
				// lines ending a paragraph are not justified
				int noJustify = flags >> 15 & 1;
				// Only the low 7 bits of the space count are used.
				int spaceCount = flags & 127;
				int lineHeight = this.lineMetrics[line] & 65535;
				int lineWidth = this.lineMetrics[line] >> 16;
				int gap = 0;
				int extra = 0;
				// For example, width 100, lineWidth 90 and 3 spaces give gap 3 and extra 4. The
				// first two spaces add 3 each and the last adds 4, filling the 10 spare pixels.
				if (spaceCount > 0) {
					gap = (this.width - lineWidth) / spaceCount;
					extra = this.width - lineWidth - (spaceCount - 1) * gap;
				}
				int from;
				// Only the counts[1] drawn cells are visited, after the skipped leading cells.
				int to = (from = this.lineStart[line] + (this.lineOffsets[line] >> 16)) + (this.lineOffsets[line] & 65535);
				int x = 0;
				// The spacing from registers[0] is excluded, so cells sit on the baseline with the
				// spacing below them.
				int baseline = top + lineHeight - this.registers[0];
				int advance = 0;
				for (int pos = from; pos < to; ++pos) {
					int cell = this.byteAt(pos);
					int symbol = cell & 255;
					int style;
					if ((style = cell >> 8) != this.styleCode) {
						this.font = this.fonts[style & 7];
						this.bufferGraphics.setFont(this.font);
						this.bufferGraphics.setColor(this.palette[style >> 4 & 15]);
						this.styleCode = style;
					}
					if (symbol != this.newlineIndex) {
						if (symbol != this.carriageReturnIndex) {
							advance = this.font.charWidth(this.alphabet[symbol]);
							int charHeight = this.font.getHeight();
							this.bufferGraphics.drawChar(this.alphabet[symbol], x, baseline - charHeight, Graphics.TOP | Graphics.LEFT);
						} else {
							int image = this.loadImage(pos);
							advance = this.cacheLoadedDims[image] & 65535;
							this.drawCell(image, x, baseline - (this.cacheLoadedDims[image] >> 16 & 65535));
						}
					}
					x += advance;
					if (symbol == this.spaceIndex) {
						// Justification applies only when registers[3] is 1, the line does not end
						// a paragraph, and more text follows.
						if (this.registers[3] == 1 && noJustify == 0 && to < this.textEnd) {
							if (spaceCount != 1) {
								x += gap;
								if (extra == spaceCount - 1 && extra > 0) {
									++x;
									--extra;
								}
							} else {
								x += extra;
							}
						}
						--spaceCount;
					}
				}
				top += lineHeight;
				// A zero-height line does not move lastLine.
				if (lineHeight > 0) {
					this.lastLine = line;
				}
				if (++line == this.height) {
					line = 0;
				}
				--remaining;
			}
			this.drawnHeight = top;
			// Progress markers are drawn in red, and the previous colour is restored after them.
			int color = this.bufferGraphics.getColor();
			this.bufferGraphics.setColor(255, 0, 0);
			int progress = this.lineStart[this.topLine] - this.textStart;
			if (this.registers[4] == 1) {
				// The marker sits at the fraction progress/textLength of the edge. For example,
				// height 200, progress 500 and textLength 1000 put it at y 100.
				int markerY = this.height * progress / this.textLength;
				this.bufferGraphics.drawLine(this.width - 1, markerY, this.width - 1, markerY + 3);
			}
			if (this.registers[5] == 1) {
				int markerX = this.width * progress / this.textLength;
				this.bufferGraphics.drawLine(markerX, this.height - 1, markerX + 3, this.height - 1);
			}
			this.bufferGraphics.setColor(color);
			// The screen is repainted only while the thread runs or when there is none.
			if (this.running || this.thread == null) {
				this.repaint();
			}
		}
	}

	private void drawCell(int index, int x, int y) {
		// A cached image is drawn as is.
		if (this.cacheImages[index] != null) {
			this.bufferGraphics.drawImage(this.cacheImages[index], x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			boolean placeholder = true;
			switch (this.cacheTypes[index]) {
				case 2: {
					int color = this.bufferGraphics.getColor();
					int[] pixels = new int[this.cacheLoadedDims[index] & 65535];
					for (int i = 0; i < pixels.length; ++i) {
						pixels[i] = 255 << 24 | i << 16 | i << 8 | i + i >> 2;
					}
					this.bufferGraphics.setColor(color);
					placeholder = false;
				}
			}
			// Without a cached image, and for any type other than 2, a red box of the cell's size
			// is drawn.
			if (placeholder) {
				int color = this.bufferGraphics.getColor();
				this.bufferGraphics.setColor(255, 0, 0);
				this.bufferGraphics.fillRect(x, y, this.cacheLoadedDims[index] & 65535, this.cacheLoadedDims[index] >> 16 & 65535);
				this.bufferGraphics.setColor(color);
			}
		}
	}

	private void blitBuffer(Graphics graphics) {
		graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	final void setSetting(int index, int value) {
		if (index == 13) {
			// The reading position is clamped to textStart at the low end and to textEnd - 1
			// from textEnd up.
			if (value < this.textStart) {
				value = this.textStart;
			} else if (value >= this.textEnd) {
				value = this.textEnd - 1;
			}
		}
		synchronized (this.settingsLock) {
			this.registers[index] = value;
		}
		// A new position stops automatic scrolling, empties the ring and lays out lines from the
		// clamped value.
		if (index == 13) {
			this.stopScrolling();
			// Marking slots with -1 keeps layoutLine from reusing an old layout.
			for (int i = 0; i < this.height; ++i) {
				this.lineStart[i] = -1;
				this.lineEnd[i] = -1;
			}
			this.scrollOffset = 0;
			int lineHeight = 1;
			int filled = - this.scrollOffset;
			this.visibleCount = 0;
			// Layout stops at a zero-height line or once the screen is filled.
			do {
				lineHeight = this.layoutLine(this.visibleCount, 1, value);
				filled += lineHeight;
				value += this.lineFlags[this.visibleCount] & 65535;
				if (lineHeight <= 0) continue;
				++this.visibleCount;
			} while (lineHeight > 0 && filled < this.height);
			this.topLine = 0;
			this.renderPage();
		}
	}

	final int getSetting(int index) {
		return this.registers[index];
	}

	// mode 0 scrolls by pixels, 1 by lines, 2 by pages
	private void scroll(int mode, int amount) {
		// dataLock keeps key and thread steps from changing the ring at the same time.
		synchronized (this.dataLock) {
			if (amount != 0) {
				int moved;
				int previous;
				int filled;
				int line;
				int lineHeight;
				switch (mode) {
					case 0: {
						if (amount > 0) {
							// At the end of the text, movement is limited to the hidden pixels.
							// For example, drawnHeight 230, height 200 and amount 50 give 30.
							if (this.lineEnd[this.lastLine] + 1 >= this.textEnd) {
								amount = Math.min(this.drawnHeight - this.height, amount);
							}
							if (amount > 0) {
								this.scrollOffset += amount;
								filled = this.lineMetrics[this.topLine] & 65535;
								// One call advances topLine by at most one line.
								if (this.scrollOffset >= filled) {
									this.scrollOffset -= filled;
									if (++this.topLine == this.height) {
										this.topLine = 0;
									}
								}
							}
						} else {
							this.scrollOffset += amount;
							lineHeight = 1;
							while (this.scrollOffset < 0 && lineHeight > 0) {
								// At the start of the text the offset becomes 0, which ends the
								// loop.
								if (this.lineStart[this.topLine] == this.textStart) {
									this.scrollOffset = 0;
									continue;
								}
								int oldTop = this.topLine;
								this.topLine = (this.topLine == 0 ? this.height : this.topLine) - 1;
								lineHeight = this.layoutLine(this.topLine, -1, this.lineStart[oldTop] - 1);
								this.scrollOffset += lineHeight;
								if (lineHeight <= 0) continue;
								++this.visibleCount;
							}
						}
						break;
					}
					case 1: {
						if (amount > 0) {
							// A partly scrolled top line counts as one step.
							if (this.scrollOffset != 0) {
								this.scrollOffset = 0;
								--amount;
							}
							moved = 0;
							line = this.lastLine;
							// Lines are laid out after lastLine until the text ends or amount runs
							// out.
							while (this.lineEnd[line] + 1 < this.textEnd && amount != 0) {
								--amount;
								++moved;
								previous = line;
								if (++line == this.height) {
									line = 0;
								}
								this.layoutLine(line, 1, this.lineEnd[previous] + 1);
							}
							// When no text is left but the page still overflows, the view moves
							// one line anyway.
							if (moved == 0 && this.drawnHeight >= this.height && this.topLine != this.lastLine) {
								++moved;
							}
							this.topLine += moved;
							if (this.topLine >= this.height) {
								this.topLine -= this.height;
							}
						} else {
							if (this.scrollOffset != 0) {
								this.scrollOffset = 0;
								++amount;
							}
							moved = 0;
							line = this.topLine;
							// Lines are laid out before topLine until the start of the text or
							// until amount runs out.
							while (this.lineStart[line] > this.textStart && amount != 0) {
								++amount;
								++moved;
								previous = line;
								if (line == 0) {
									line = this.height - 1;
								} else {
									--line;
								}
								this.layoutLine(line, -1, this.lineStart[previous] - 1);
							}
							this.topLine -= moved;
							if (this.topLine < 0) {
								this.topLine += this.height;
							}
						}
						break;
					}
					case 2: {
						if (amount > 0) {
							while (amount > 0) {
								filled = this.scrollOffset;
								if (this.scrollOffset != 0) {
									this.scrollOffset = 0;
								}
								// Heights are summed from the top, and the first line that does
								// not fit becomes the new top. A single line taller than the
								// screen is passed, so paging still moves.
								while ((filled + (this.lineMetrics[this.topLine] & 65535) < this.height || filled == 0 && (this.lineMetrics[this.topLine] & 65535) > this.height) && this.lineEnd[this.topLine] + 1 < this.textEnd) {
									filled += this.lineMetrics[this.topLine] & 65535;
									previous = this.topLine;
									if (++this.topLine == this.height) {
										this.topLine = 0;
									}
									this.layoutLine(this.topLine, 1, this.lineEnd[previous] + 1);
								}
								--amount;
							}
						} else {
							while (amount < 0) {
								filled = this.scrollOffset;
								if (this.scrollOffset != 0) {
									this.scrollOffset = 0;
								}
								// Backward paging sums heights the same way while laying out
								// earlier lines.
								while ((filled + (this.lineMetrics[this.topLine] & 65535) < this.height || filled == 0 && (this.lineMetrics[this.topLine] & 65535) > this.height) && this.lineStart[this.topLine] > this.textStart) {
									filled += this.lineMetrics[this.topLine] & 65535;
									previous = this.topLine;
									this.topLine = (this.topLine == 0 ? this.height : this.topLine) - 1;
									this.layoutLine(this.topLine, -1, this.lineStart[previous] - 1);
								}
								++amount;
							}
						}
						break;
					}
				}
				// After any move, the lines from topLine are laid out again to fill the screen,
				// and visibleCount is recounted.
				filled = - this.scrollOffset;
				this.visibleCount = 0;
				line = this.topLine;
				int pos = this.lineStart[line];
				do {
					lineHeight = this.layoutLine(line, 1, pos);
					filled += lineHeight;
					pos += this.lineFlags[line] & 65535;
					if (lineHeight <= 0) continue;
					++this.visibleCount;
					if (++line != this.height) continue;
					line = 0;
				} while (lineHeight > 0 && filled < this.height);
				this.renderPage();
			}
		}
	}

	public final void paint(Graphics graphics) {
		// A size change is stored in registers 11 and 12 and the layout is rebuilt.
		if (this.getWidth() != this.getSetting(11) || this.getHeight() != this.getSetting(12)) {
			this.setSetting(11, this.getWidth());
			this.setSetting(12, this.getHeight());
			this.rebuild();
		}
		this.blitBuffer(graphics);
	}

	protected final void keyPressed(int keyCode) {
		// Game actions map onto digit keys, so both are handled by one switch.
		switch (this.getGameAction(keyCode)) {
			case UP: {
				keyCode = KEY_NUM2;
				break;
			}
			case DOWN: {
				keyCode = KEY_NUM8;
				break;
			}
			case LEFT: {
				keyCode = KEY_NUM4;
				break;
			}
			case RIGHT: {
				keyCode = KEY_NUM6;
				break;
			}
			case FIRE: {
				keyCode = KEY_NUM5;
			}
		}
		switch (keyCode) {
			case KEY_NUM8: {
				this.scroll(1, 1);
				break;
			}
			case KEY_NUM2: {
				this.scroll(1, -1);
				break;
			}
			case KEY_NUM6: {
				this.scroll(2, 1);
				break;
			}
			case KEY_NUM4: {
				this.scroll(2, -1);
				break;
			}
			// Keys 9 and 3 scroll while held, using the delay in registers[10]; keyReleased stops
			// them.
			case KEY_NUM9: {
				synchronized (this.settingsLock) {
					this.startScrolling(4, this.registers[10]);
				}
				break;
			}
			case KEY_NUM3: {
				synchronized (this.settingsLock) {
					this.startScrolling(3, this.registers[10]);
				}
				break;
			}
			// Key 5 toggles automatic scrolling with the mode in registers[8] and the delay in
			// registers[9], but only when that mode is above 0.
			case KEY_NUM5: {
				boolean shouldStart;
				synchronized (this.stateLock) {
					shouldStart = !this.running;
				}
				synchronized (this.settingsLock) {
					if (this.registers[8] > 0) {
						if (shouldStart) {
							this.startScrolling(this.registers[8], this.registers[9]);
							break;
						}
						this.stopScrolling();
					}
					break;
				}
			}
			// Keys 1 and 7 change the stored delay by 100 ms, which takes effect on the next
			// start.
			case KEY_NUM1: {
				synchronized (this.settingsLock) {
					this.registers[9] = this.registers[9] + 100;
				}
				break;
			}
			case KEY_NUM7: {
				synchronized (this.settingsLock) {
					this.registers[9] = this.registers[9] - 100;
				}
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case FIRE: {
				keyCode = KEY_NUM5;
			}
		}
		// Releasing 3 or 9 ends the scrolling their press started.
		switch (keyCode) {
			case KEY_NUM3: 
			case KEY_NUM9: {
				this.stopScrolling();
			}
		}
	}

	public final void run() {
		boolean active = true;
		while (active) {
			try {
				// An interrupted sleep is ignored and the step still runs.
				Thread.yield();
				Thread.sleep(this.frameDelay);
			}
			catch (Exception exception) {
				// empty catch block
			}
			synchronized (this.stateLock) {
				// running is read after the step, so one more step can run after stopScrolling
				// clears it.
				this.scroll(this.scrollMode == 1 || this.scrollMode == 2 ? this.scrollMode : 0, this.scrollMode != 3 ? 1 : -1);
				active = this.running;
			}
		}
	}

	private void startScrolling(int mode, int delay) {
		synchronized (this.stateLock) {
			if (!this.running) {
				this.running = true;
				this.scrollMode = mode;
				// A negative delay becomes 0.
				this.frameDelay = delay > 0 ? delay : 0;
				this.thread = new Thread(this);
				try {
					// A failure to lower the priority is ignored and the thread still starts.
					this.thread.setPriority(Thread.MIN_PRIORITY);
				}
				catch (Exception exception) {
					// empty catch block
				}
				this.thread.start();
			}
		}
	}

	public final void stopScrolling() {
		synchronized (this.stateLock) {
			// join waits for the last step to finish before the thread field is cleared.
			if (this.thread != null) {
				this.running = false;
			}
		}
		if (this.thread != null) {
			try {
				this.thread.join();
			}
			catch (Exception exception) {
				// empty catch block
			}
			this.repaint();
		}
		synchronized (this.stateLock) {
			this.thread = null;
		}
	}
}
