/*
 * Lays out and draws pages of text into a small ring of off-screen images on a low-priority worker
 * thread, and runs document loading, text search and cache filling on the same thread. A caller
 * picks a job with requestNextPage, requestPrevPage, startLoad, startFind or startFlush. Each of
 * these first calls cancelWork, which waits for mode to return to 0, then stores its parameters
 * and sets mode, which wakes the worker through signal. run waits on the signal, switches on mode
 * and sets mode back to 0 when the job ends. Each buffer records the document positions at its top
 * and bottom, so findSlot can reuse a page that is already drawn instead of drawing it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageRenderer implements Runnable {
	 private Thread worker;

	 private Signal signal;
	 /**
	  * Number of buffers in use: it starts at the array capacity and the constructor may lower it
	  * when memory is short, so every loop bounds itself by this value rather than by the array
	  * length.
	  */
	 public int bufferCount = 4;
	 /**
	  * Document position of the first character drawn in each buffer, or -1 when the buffer holds
	  * no valid page; bottomLines holds the position after the last character.
	  */
	 public int[] topLines = new int[4];
	 public int[] bottomLines = new int[4];
	 public Image[] images = new Image[4];
	 public Graphics[] graphics = new Graphics[4];
	 /**
	  * Buffer that is being drawn or shown. The request methods step it by one around the ring,
	  * and findSlot can jump it to a cached buffer.
	  */
	 public int frameIndex = 0;

	 public static int progress, searchCount, searchState;
	 public static boolean searching;
	 /**
	  * Glyph height (font.height) plus the line spacing, set by computeLines.
	  */
	 private static int lineHeight;
	 
	 public static int visibleLines;

	 private boolean stopping, exiting;
	 private int mode;
	 public Element font;

	 public int page;
	 private String loadPath;
	 private boolean pendingFlag;
	 private ResourceStream resource;
	 public int searchPosition;
	 public String searchText;

	 /**
	  * Index in the line buffer where the current line will wrap; justifyLine moves it when it
	  * inserts a space before it.
	  */
	 private int breakPos;
	 private int hyphenWidth;

	 // characters after which a word may be hyphenated
	 private boolean[] breakable = new boolean[256];
	 /**
	  * Bytes read per search step: 4096 when total memory exceeds 300000 bytes, otherwise 512.
	  */
	 private static int chunkSize;

	 public PageRenderer(int width, int height) {
	  int bufferBytes;

	  ResourceUtil.collectGarbage();
	  chunkSize = (Runtime.getRuntime().totalMemory()>300000) ?
	   (0x1000) : (0x200);
	  signal = new Signal();

	  stopping = false;
	  exiting = false;
	  mode = 0;
	  loadPath = null;
	  resource = null;
	  searchPosition = 0;
	  searchText = null;
	  // bufferBytes estimates one buffer's size at 4 bytes per pixel. From the second buffer on, if
	  // free memory stays below 409600 plus three buffers' worth even after gc, the ring is cut to
	  // the buffers made so far. Example: 240x320 gives bufferBytes=307200 and a threshold of 1331200.
	  for(int i=0; i<bufferCount; i++) {
	   bufferBytes = width*height*4;
	   images[i] = Image.createImage(ResourceUtil.roundToNextMultiple8(width),
	    height);
	   graphics[i] = images[i].getGraphics();
	   if(i < 1) continue;
	   // keep fewer page buffers when memory runs low
	   if(Runtime.getRuntime().freeMemory() <
	    409600+bufferBytes*3) {
	    System.gc();
	    if(Runtime.getRuntime().freeMemory() <
	     409600+bufferBytes*3) {
	     bufferCount = i+1;
	     break;
	    }
	   }
	  }

	  clearSlots();
	  worker = new Thread(this);
	  worker.start();
	  // The priority is lowered only after start, so the thread can run briefly at the caller's
	  // priority.
	  worker.setPriority(Thread.MIN_PRIORITY);
	 }

	 private void setMode(int mode) {
	  this.mode = mode;
	  signal.wake();
	 }

	 /**
	  * Marks every buffer empty so findSlot cannot match it; called after any change that alters
	  * layout.
	  */
	 public void clearSlots() {
	  for(int i=0; i<bufferCount; i++) {
	   topLines[i] = -1;
	   bottomLines[i] = -1;
	  }
	 }

	 /**
	  * Example: height 320, spacing 2, status bar 12 and shown, no top gap, font height 14:
	  * usableHeight=323-13=310, lineHeight=16, visibleLines=19.
	  */
	 private final void computeLines() {
	  int usableHeight;
	  usableHeight = Settings.screenHeight + 1 + Settings.lineSpacing;
	  if(Settings.statusBarMode != 0)
	   usableHeight -= Layout.statusBarHeight + 1;
	  if(Settings.topGap)
	   usableHeight--;
	  lineHeight = font.height+Settings.lineSpacing;
	  visibleLines = usableHeight/lineHeight;
	 }

	 /**
	  * A null argument keeps the previous font. The characters in Colors.texts[98] become
	  * hyphenation points; those at 0x80 and above are mapped back through the code page's table
	  * to the slot j+0x80 whose table entry equals them.
	  */
	 public void setFont(Element font) {
	  int i, b, l;
	  if(font != null) this.font = font;

	  hyphenWidth = this.font.charWidth( (byte) '-');
	  for(i=0; i<256; i++) breakable[i] = false;
	  byte[] table = null;
	  if(this.font.codePage > 0)
	   table = CharTable.tables[this.font.codePage-1];
	  l = Colors.texts[98].length();
	  for(i=0; i<l; i++) {
	   b = Colors.texts[98].charAt(i);
	   if(b >= 0x80 && table != null) {
	    for(int j=0; j<0x80; j++) {
	     if((table[j]&0xFF) == b) {
	      breakable[j+0x80] = true;
	      break;
	     }
	    } //for j
	   } else
	    breakable[b] = true;
	  } //for i
	  computeLines();
	  clearSlots();
	 }

	 public void release() {
	  font = null;
	  ResourceUtil.collectGarbage();
	 }

	 /**
	  * Returns false when a buffer whose top is this page already exists; frameIndex then points
	  * at it. Returns true when the worker will draw, including the case where the same forward
	  * job is still running, which is left alone rather than restarted.
	  */
	 public boolean requestNextPage(int page) {
	  if(mode == 1 && this.page == page && !stopping) return true;
	  cancelWork();
	  if(findSlot(page, -2)) return false;
	  frameIndex++;
	  if(frameIndex == bufferCount) frameIndex = 0;
	  this.page = page;
	  stopping = false;
	  setMode(1);
	  return true;
	 }

	 public boolean requestPrevPage(int page) {
	  if(mode == 2 && this.page == page && !stopping) return true;
	  cancelWork();
	  // Matches on the bottom position because a previous page ends where the current one starts.
	  if(findSlot(-2, page)) return false;
	  frameIndex--;
	  if(frameIndex < 0) frameIndex = bufferCount-1;
	  this.page = page;
	  stopping = false;
	  setMode(2);
	  return true;
	 }

	 public void startLoad(String path, ResourceStream resource,
	  boolean pending) {
	  cancelWork();
	  progress = 0;
	  searchCount = 0;
	  searchState = 0;
	  searching = true;
	  loadPath = path;
	  pendingFlag = pending;
	  this.resource = resource;
	  stopping = false;
	  setMode(3);
	 }

	 public void startFind(String text, int start) {
	  cancelWork();
	  progress = 0;
	  searchPosition = start;
	  searchText = text;
	  stopping = false;
	  setMode(4);
	 }

	 public void startFlush() {
	  cancelWork();
	  progress = 0;
	  stopping = false;
	  setMode(5);
	 }

	 /**
	  * Blocks, checking every 50 ms, until run reaches a setMode(0); an exception while sleeping
	  * ends the wait early.
	  */
	 public void cancelWork() {
	  stopping = true;
	  CancelFlag.cancelled = true;
	  try {
	   if(Settings.document != null) Settings.document.interrupt();
	   while(mode != 0) Thread.sleep(50);
	  } catch(Exception e) { }
	 }

	 /**
	  * Unlike cancelWork, returns at once without waiting for the worker.
	  */
	 public void interruptWorker() {
	  stopping = true;
	  Settings.document.interrupt();
	 }

	 /**
	  * Example: page 500 of 2000 gives 25; an empty document gives 100.
	  */
	 private int scrollPercent(int page) {
	  synchronized(Settings.document) {
	   if(Settings.document.size > 0)
	    return page*100/Settings.document.size;
	   else
	    return 100;
	  }
	 }

	 // widens the line by doubling spaces until it fills the width;
	 // returns the number of inserted spaces
	 private int justifyLine(byte[] buf, int lineLength, int end, int width,
	  int spaceWidth) {
	  // x starts as the pixel width of the first lineLength bytes. Extra spaces go into the gaps
	  // after words in turn, wrapping back to the first word, by shifting buf[s..end] one place
	  // right. Stops when one more space would exceed width, when end reaches 95 (the buffer holds
	  // 100), or after three passes find no gap. Example: width 100, x 90, spaceWidth 4 adds two
	  // spaces.
	  int tries, x, s, first, added;

	  x = font.measureBytes(buf, lineLength);
	  added = 0;

	  while(lineLength > 0 && buf[lineLength-1] == ' ') {
	   lineLength--;
	   x -= spaceWidth;
	  }
	  tries = 0;
	  s = 0;
	  while(s < lineLength && buf[s] == ' ') s++;
	  first = s;
	  while(x+spaceWidth <= width && end < 95) {
	   while(s < lineLength && buf[s] != ' ') s++;
	   if(s != lineLength) {
	    if(end-s+1 > 0) System.arraycopy(buf, s, buf, s+1, end-s+1);
	    lineLength++;
	    end++;
	    added++;
	    // Keeps breakPos on the same character after the shift.
	    if(s <= breakPos) breakPos++;
	    while(s < lineLength && buf[s] == ' ') s++;
	    if(s >= lineLength) s = first;
	    x += spaceWidth;
	   } else {
	    tries++;
	    if(tries == 3)
	     break;
	    s = first;
	   }
	  }
	  return added;
	 }

	 /**
	  * Draws alternating stripes one line tall, below the status bar when it sits at the top. Each
	  * rectangle overlaps the next by a pixel, and the extra pixel after the first row matches the
	  * top gap in lineTop.
	  */
	 private void drawBackground(Graphics resultGraphics) {
	  int i, j;
	  resultGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
	  i = 0;
	  if(Settings.statusBarMode == 1) i += Layout.statusBarHeight;
	  j = 0;
	  while(i < Settings.screenHeight) {
	   if((j&1) == 0)
	    resultGraphics.setColor(ResourceUtil.COLORS[Settings.backgroundColor]);
	   else
	    resultGraphics.setColor(ResourceUtil.COLORS[Settings.stripeColor]);
	   resultGraphics.fillRect(0, i, Settings.screenWidth, lineHeight+1);
	   i += lineHeight;
	   if(j == 0 && Settings.topGap) i++;
	   j++;
	  }
	 }

	 /**
	  * An exception ends only the job it came from: mode returns to 0, so a later cancelWork
	  * does not keep waiting, and the loop goes on with the next request.
	  */
	 public void run() {
	  Graphics resultGraphics;
	  int scrollWidth, width;
	  boolean denyCR, skipSpace, skipChar, realCR, eof, forward, forceNewline;
	  int spaceWidth, indentMargin, lineTop, lineX, x, y, prevBreakPos, pageBreak,
	   lineEndsInRow, i, j, end, added;
	  byte[] lineBuf = new byte[100];
	  byte b;
	  int breakHyphen, prevBreakHyphen;

	  breakHyphen = prevBreakHyphen = 0;
	  while(true) {
	   try {
	    if(exiting) return;
	    MIDlet1.controller.poll();
	    signal.waitFor(Integer.MAX_VALUE);
	    switch(mode) {
	     case 1: // load next page
	     case 2: // load previous page
	      // Clamping to the size lets the end-of-document check below show the EOF marker.
	      if (page >= Settings.document.size) {
			page = Settings.document.size;
	      }
	      Settings.document.seek(page);

	      i = j = breakPos = 0;
	      prevBreakPos = 0;
	      x = 0;
	      spaceWidth = font.charWidth((byte) ' ');
	      // A width of at least 1 lets justifyLine make progress.
	      if(spaceWidth < 0) spaceWidth = 1;
	      scrollWidth = Settings.showScrollBar ? 3 : 0;
	      indentMargin = Settings.leftMargin?1:0;
	      lineTop = Settings.topGap?1:0;
	      if(Settings.statusBarMode == 1) lineTop += Layout.statusBarHeight+1;
	      width = Settings.screenWidth-scrollWidth-indentMargin;
	      lineEndsInRow = 0;
	      skipSpace = false;
	      pageBreak = 0;
	      eof = false;
	      denyCR = false;
	      // Forward reads from page onward and fills rows top down; backward reads before page,
	      // fills rows bottom up and passes true to drawBytes.
	      forward = (mode == 1);
	      forceNewline = false;

	      // A stripe pattern is pointless when alignment is set, background fill is chosen or both
	      // colours match, so the plain background is used.
	      if (font.align != 0 || Settings.backgroundFill
	       || Settings.backgroundColor == Settings.stripeColor) {

	       ResourceUtil.fillBackground(images[frameIndex], graphics[frameIndex],
		font.background);
	      } else {
	       drawBackground(graphics[frameIndex]);
	      }
	      graphics[frameIndex].setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

	      if(Settings.document.size == page && mode == 1) {
	       font.drawText(graphics[frameIndex], 0, lineTop, "EOF");
	      } else while(i < visibleLines && !stopping && pageBreak == 0
	       && !eof) {
	       if(forward) {
		if(forceNewline) {
		 lineBuf[j] = ' ';
		 j++;
		 forceNewline = false;
		 x += font.charWidth((byte)' ');
		}
		eof = !(Settings.document.readNext(lineBuf, j));
	       } else eof = !(Settings.document.readPrevious(lineBuf, j));
	       if(eof) continue;

	       skipChar = false;
	       realCR = true;
	       // join words hyphenated at the end of a source line
	       if(Settings.dehyphenate && lineBuf[j] == '\r'
		&& j >= 1 && lineBuf[j-1] == '-') {
		j--;
		lineBuf[j] = '\n';
		denyCR = true;
		if(!Settings.hyphenate) {
		 breakPos = prevBreakPos;
		 breakHyphen = prevBreakHyphen;
		} else {
		 prevBreakPos = breakPos;
		 prevBreakHyphen = breakHyphen;
		 breakPos = j;
		 breakHyphen = 1;
		}
	       } else if(lineBuf[j] == '\n' && !denyCR) {
		lineBuf[j] = '\r';
		realCR = false;
	       }
	       if(lineBuf[j] != '\n'
		&& lineBuf[j] != '\0') {
		if(lineBuf[j] == '\f') {
		 pageBreak = 1;
		 lineBuf[j] = '\r';
		} else if(lineBuf[j] == '\t') {
		 lineBuf[j] = ' ';
		 lineEndsInRow = 0;
		} else if(lineBuf[j] == '\r') {
		 denyCR = realCR;
		 if(Settings.sentenceBreaks
		  && j > 1 && lineBuf[j-1] == '.'
		  && (lineBuf[j-2] < '.'
		   || lineBuf[j-2] > '9')) {
		  forceNewline = true;
		  skipChar = false;
		 } else if(Settings.joinLines) {
		  if(lineEndsInRow == 0) {
		   lineBuf[j] = ' ';
		   lineEndsInRow = 1;
		  } else if(lineEndsInRow == 1) {
		   lineEndsInRow = 2;
		   if(Settings.sentenceBreaks) forceNewline = true;
		  } else skipChar = true;
		 } else if(Settings.sentenceBreaks) {
		  forceNewline = true;
		 }
		} else {
		 if(lineBuf[j] != ' ') lineEndsInRow = 0;
		 denyCR = false;
		}
	       } else skipChar = true;

	       // A space after a sentence-ending period also becomes a forced break; "3.5 " is not
	       // split.
	       if(Settings.sentenceBreaks && lineBuf[j] == ' '
		&& j > 1 && lineBuf[j-1] == '.'
		&& (lineBuf[j-2] < '.'
		 || lineBuf[j-2] > '9')) {
		lineBuf[j] = '\r';
		forceNewline = true;
		skipChar = false;
	       }

	       if(!skipChar) {
		// Drops a space at the start of a line and every space after the first in a run.
		if(Settings.collapseSpaces && lineBuf[j] == ' ') {
		 if(j == 0) skipChar = true;
		 else if(skipSpace) skipChar = true;
		 else skipSpace = true;
		} else skipSpace = false;
	       }
	       //////////////// word wrap
	       if(!skipChar) {
		// A hyphen break is allowed after a breakable character inside a word, only while the '-'
		// still fits; breakHyphen=1 means a '-' must be drawn there.
		if(Settings.hyphenate && j > 1
		 && breakable[lineBuf[j-1]&0xFF]
		 && lineBuf[j-2] != ' '
		 && x < width-hyphenWidth) {
		 prevBreakPos = breakPos;
		 prevBreakHyphen = breakHyphen;
		 breakPos = j;
		 breakHyphen = 1;
		}
		// Spaces and line ends break at themselves; when reading backward, punctuation breaks at
		// the character too.
		if(lineBuf[j] == ' ' || lineBuf[j] == '\r'
		 || !forward && (lineBuf[j] == '.'
		  || lineBuf[j] == ','
		  || lineBuf[j] == '-'
		  || lineBuf[j] == '?')) {
		 prevBreakPos = breakPos;
		 prevBreakHyphen = breakHyphen;
		 breakPos = j;
		 breakHyphen = 0;
		}
		x += font.charWidth(lineBuf[j]);
		// The character fits, so keep collecting. j<=95 leaves room for the hyphen and for
		// justifyLine. Forward punctuation sets the break point just after itself.
		if(j <= 95 && x <= width
		 && lineBuf[j] != '\r') {
		 if(forward && (lineBuf[j] == '.'
		  || lineBuf[j] == ','
		  || lineBuf[j] == '-'
		  || lineBuf[j] == '?')) {
		  prevBreakPos = breakPos;
		  prevBreakHyphen = breakHyphen;
		  breakPos = j+1;
		  breakHyphen = 0;
		 }
		 j++;
		 continue;
		}
		// With no break point the line is cut at j, and the overflowing character moves to the
		// next line.
		if(breakPos > 0)
		 end = breakPos;
		else {
		 end = j;
		 breakPos = end;
		}
		lineX = indentMargin;
		if(Settings.rightToLeft)
		 lineX = Settings.screenWidth-scrollWidth-1;
		if(forward) {
		 y = i*lineHeight + lineTop;
		 if(breakPos > 0 && breakHyphen != 0) {
		  // save char at wrapping point
		  b = lineBuf[end];
		  lineBuf[end] = '-';
		  if(Settings.justify && !forceNewline) {
		   added = justifyLine(lineBuf, end+1, j,
		    width, spaceWidth);
		   end += added; j += added;
		  }
		  // draw line with -
		  if(Settings.rightToLeft) {
		   // right-aligned text starts left of the margin
		   lineX -= font.measureBytes(lineBuf, end+1);
		  }
		  font.drawBytes(graphics[frameIndex], lineX, y,
		   lineBuf, 0, end+1, false, Settings.rightToLeft);
		  lineBuf[end] = b;
		 } else {
		  if(Settings.justify && !forceNewline) {
		   added = justifyLine(lineBuf, end, j,
		    width, spaceWidth);
		   end += added; j += added;
		  }
		  if(Settings.rightToLeft) {
		   lineX -= font.measureBytes(lineBuf, end);
		  }
		  font.drawBytes(graphics[frameIndex], lineX, y,
		   lineBuf, 0, end, false, Settings.rightToLeft);
		 }
		} else {
		 y = (visibleLines-i-1)*lineHeight + lineTop;
		 if(breakPos > 0 && breakHyphen != 0) {
		  if(Settings.rightToLeft) {
		   // right-aligned text starts left of the margin
		   lineX -= font.measureBytes(lineBuf, end+1);
		  }
		  font.drawBytes(graphics[frameIndex], lineX, y,
		   lineBuf, 0, end+1, true, Settings.rightToLeft);
		  lineBuf[end] = '-';
		 } else {
		  // A trailing space is not drawn.
		  if(end > 0 && lineBuf[end-1] == ' ') end--;
		  if(Settings.rightToLeft) {
		   lineX -= font.measureBytes(lineBuf, end);
		  }
		  font.drawBytes(graphics[frameIndex], lineX, y,
		   lineBuf, 0, end, true, Settings.rightToLeft);
		 }
		}
		// move the rest of the buffer to the beginning of the next line
		if(lineBuf[breakPos] == ' ' ||
		   lineBuf[breakPos] == '\r') breakPos++;
		j = j+1-breakPos;
		if(j > 0)
		 System.arraycopy(lineBuf, breakPos, lineBuf, 0, j);
		i++;
		x = font.measureBytes(lineBuf, j);
		breakPos = 0;
		prevBreakPos = 0;
		skipSpace = false;
	       } //if(!skipChar)
	      } //while not stopping
	      // If rows are left and no form feed was seen, the partial buffer is drawn as the last
	      // row. Otherwise the document is moved back by the j unused bytes so the next page reads
	      // them again.
	      if(!stopping) {
	       if(i < visibleLines && pageBreak == 0) {
		if(mode == 1) y = i;
		else y = visibleLines-i-1;
		lineX = indentMargin;
		if(Settings.rightToLeft) {
		 lineX = Settings.screenWidth-scrollWidth-font.measureBytes(lineBuf, j)-1;
		}
		// print buffered text if not end of line
		font.drawBytes(graphics[frameIndex], lineX, y*lineHeight + lineTop,
		 lineBuf, 0, j, !forward, Settings.rightToLeft);
	       } else {
		if(forward) Settings.document.seek(Settings.document.position()-j);
		else Settings.document.seek(Settings.document.position()+j);
	       }

	       // Two-pixel track at the right edge with a 6-pixel thumb; x is the top offset and y the
	       // track height. Example: y=308 at 25% gives j=25*303/100+x=75+x.
	       if(Settings.showScrollBar) {
		resultGraphics = graphics[frameIndex];
		resultGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		y = Settings.screenHeight;
		if(Settings.statusBarMode != 0) y -= Layout.statusBarHeight;
		x = 0;
		if (Settings.statusBarMode == 1) x += Layout.statusBarHeight;
		resultGraphics.setGrayScale(Colors.trackGray());
		resultGraphics.drawLine(Settings.screenWidth-1, x, Settings.screenWidth-1,
		 y-1+x);
		resultGraphics.drawLine(Settings.screenWidth-2, 1+x, Settings.screenWidth-2,
		 y-1-1+x);

		resultGraphics.setGrayScale(Colors.dotGray());
		resultGraphics.setStrokeStyle(Graphics.DOTTED);
		resultGraphics.drawLine(Settings.screenWidth-1,
		 x, Settings.screenWidth-1,
		 y-1+x);
		resultGraphics.drawLine(Settings.screenWidth-2,
		 1+x, Settings.screenWidth-2,
		 y-1-1+x);

		i = scrollPercent(page);
		j = (i*(y-5))/100+x;
		resultGraphics.setStrokeStyle(Graphics.SOLID);
		resultGraphics.drawLine(Settings.screenWidth-1, j, Settings.screenWidth-1, j+5);
		resultGraphics.drawLine(Settings.screenWidth-2, j, Settings.screenWidth-2, j+5);
		resultGraphics.drawLine(Settings.screenWidth-2,
		 x, Settings.screenWidth, x);
		resultGraphics.drawLine(Settings.screenWidth-2,
		 y-1+x, Settings.screenWidth, y-1+x);

		resultGraphics.setGrayScale(Colors.trackGray());
		if(j >= 2)
		 resultGraphics.drawLine(Settings.screenWidth-2,
		  j-1, Settings.screenWidth, j-1);
		if(j+5 <= y-2)
		 resultGraphics.drawLine(Settings.screenWidth-2,
		  j+6,Settings.screenWidth,j+5);
	       }
	       // Records the range this buffer shows, so findSlot can reuse it.
	       if(forward) {
		topLines[frameIndex] = page;
		bottomLines[frameIndex] = Settings.document.position();
	       } else {
		bottomLines[frameIndex] = page;
		topLines[frameIndex] = Settings.document.position();
	       }
	      } else {
	       // A cancelled draw leaves the buffer marked empty.
	       topLines[frameIndex] = -1;
	       bottomLines[frameIndex] = -1;
	      }
	      // A backward page that reached position 0 is drawn again forward from 0, so the first
	      // page lines up from the top row.
	      if(mode == 2
	       && topLines[frameIndex] == 0) {
	       setMode(1);
	       page = 0;
	      } else
	      setMode(0);
	      break;
	     case 3: // load
	      CancelFlag.load(loadPath, resource, pendingFlag);
	      loadPath = null;
	      resource = null;
	      setMode(0);
	      break;
	     case 4:
	      // Clamps the start and reads chunks. After the first chunk, the last searchLength-1
	      // decoded characters are kept and i is moved back to match, so a hit across two chunks
	      // is found and its index plus i gives the stored position. progress rises to at most 70.
	      if(searchText != null) {
	       searchText = MIDlet1.converter.convert
	        (searchText);
	       if(searchPosition < 0) searchPosition = 0;
	       if(searchPosition > (Settings.document.size-1))
	        searchPosition = Settings.document.size-1;
	       Settings.document.seek(searchPosition);
	       ResourceUtil.collectGarbage();
	       byte[] searchBuf = new byte[chunkSize];
	       int n = 0; // searchBuf length
	       String text = "";
	       int index;
	       boolean found = false;
	       int searchLength = searchText.length();
	       while(!Settings.document.atEnd() && !stopping) {
		if(n == 0) {
		 i = Settings.document.position();
		 n = Settings.document.read(searchBuf, 0, chunkSize);
		 text = MIDlet1.converter.decode(1,
		  false, font.codePage, searchBuf, 0, n, false);
		} else {
		 // keep the tail of the previous chunk to find matches across chunks
		 i = Settings.document.position()-(searchLength-1);
		 n = Settings.document.read(searchBuf, 0, chunkSize);
		 text = text.substring(text.length() -
		  (searchLength-1)) + MIDlet1.converter.decode(1,
		  false, font.codePage, searchBuf, 0, n,
		  false);
		}
		index = text.indexOf(searchText);
		if(index >= 0) {
		 found = true;
		 searchPosition = i+index;
		 break;
		}
		if(Settings.document.size > 0)
		 progress = Settings.document.position()*70
		  /Settings.document.size;
		else
		 progress = 0;
	       }
	       // -1 means no match or a cancelled search.
	       if(!found) {
		searchPosition = -1;
	       }
	       searchText = null;
	       setMode(0);
	      }
	      break;
	     case 5:
	      Settings.document.fillCache();
	      setMode(0);
	      break;
	    } // switch mode
	   } catch(Exception e) {
		  e.printStackTrace();
		  setMode(0);
	   } // try..catch
	  } // while
	 } // run

	 /**
	  * Sets exiting only after cancelWork, then wakes the worker so it sees the flag and returns,
	  * and joins it.
	  */
	 public void stop() {
	  cancelWork();
	  exiting = true;
	  try {
	   signal.wake();
	   worker.join();
	  } catch(Exception e) { }
	 }

	 /**
	  * A slot matches when its top equals top, or its bottom equals bottom and the page is not
	  * empty.
	  * Callers pass -2 for the unused side, which no slot holds since they store -1 or positions.
	  */
	 private boolean findSlot(int top, int bottom) {
	  int i;
	  for(i=0; i<bufferCount; i++) {
	   if(topLines[i] == top || (bottomLines[i] == bottom
	    && topLines[i] != bottomLines[i])) {
	    frameIndex = i;
	    return true;
	   }
	  }
	  return false;
	 }

	 /**
	  * Picks the buffer before the one starting at p, or before the current one if none matches,
	  * clears it and returns its index.
	  */
	 public int rewind(int p) {
	  cancelWork();
	  findSlot(p, -2);
	  frameIndex--;
	  if(frameIndex < 0) frameIndex = bufferCount-1;
	  topLines[frameIndex] = -1;
	  bottomLines[frameIndex] = -1;
	  return frameIndex;
	 }

	 public final boolean isIdle() {
	  return mode == 0;
	 }

	 /**
	  * The old images are released first so their memory can be reclaimed before the new
	  * full-screen ones are made.
	  */
	 public final void recreateImages() {
	  int i;
	  cancelWork();
	  for(i=0; i<bufferCount; i++) {
	   images[i] = null;
	   graphics[i] = null;
	  }
	  for(i=0; i<bufferCount; i++) {
	   images[i] = Image.createImage(Settings.screenWidth, Settings.screenHeight);
	   graphics[i] = images[i].getGraphics();
	  }
	  computeLines();
	  clearSlots();
	 }
}
