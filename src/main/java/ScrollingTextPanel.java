/*
 * Lays out a string as wrapped, centred lines and paints it either plainly or inside a bordered
 * box beside a face portrait, scrolling upward over repeated paint calls. Text enters through
 * setText or through the resource helpers, which slice the MIDlet's shared text buffer and splice
 * in game values first. setText measures the wrap and total height, and paint repeats the same
 * wrap rule, so the drawn lines match that height. paint advances the scroll, while scrollUp and
 * scrollDown nudge it and restart the pause.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScrollingTextPanel implements GameTables
{
	PoolMIDlet midlet;

	int lineIndex, width, textHeight, textColor, backColor;
	int originY;

	int value, cursor, duration;

	char chars [];
	byte mode;
	/**
	 * lineStarts[k + 1] holds the end index of packed line k, with lineStarts[0] set to -1, and
	 * lineWidths[k] holds that line's pixel width.
	 */
	int lineStarts [], lineWidths [];

	String text;
	/**
	 * scrollPos is in quarter pixels, since paint shifts it right by 2. pauseTicks counts the
	 * paints left before automatic scrolling resumes.
	 */
	int pauseTicks = 0, scrollPos = 0;

	Image image;
	int iconIndex;
	public ScrollingTextPanel(PoolMIDlet midlet, boolean twoColumn)
	{
		this.midlet = midlet;
	}

	public void setText(String text, int originY, int mode, int textColor, int backColor, int width)
	{
		//set string
		this.text = text;
		chars = text.toCharArray();

		//calc length
		int length = 0;
		// Modes other than 0 and 4 count a fixed 9 pixels per character; this total only sizes the
		// line arrays.
		for (int index = 0; index < chars.length; ++index)
			length += (mode == 0 || mode == 4 ? midlet.font.charWidth(chars[index]) : 9);

		//get line metrics
		lineIndex = -1;
		int addWidth = midlet.font.charWidth('\u3000'), pos = 0;
		// Allows three times the minimum line count, plus slack: length 300 and width 100 give 12
		// starts and 11 widths.
		lineStarts = new int [(length * 3) / width + 3];
		lineStarts [0] = -1;
		lineWidths = new int [lineStarts.length - 1];
		// Words are runs between ideographic spaces. A word's width collects in pos and is placed
		// when a space or the last character is reached.
		for (int index = 0; index < chars.length; ++index)
		{
			if (chars[index] != '\u3000') pos += midlet.font.charWidth(chars[index]);
			if ((index == chars.length - 1) || (chars[index] == '\u3000'))
			{
				// A word joins the current line only if it fits with one space: with width 100, a
				// line of 40 plus a 50-pixel word and a 10-pixel space gives 100, which is not
				// over, so the line grows to 100.
				if ((lineIndex == -1) ||
					(lineWidths[lineIndex] + pos + addWidth > width))
					++lineIndex;
				else lineWidths[lineIndex] += addWidth;
				lineWidths[lineIndex] += pos;
				// This is overwritten while the line grows, so it ends just past the line's last
				// word.
				lineStarts[lineIndex + 1] = ((index == chars.length - 1) ? (index + 1) : index);
				pos = 0;
			}
		}
		this.mode = (byte)mode;
		//set up text
		this.backColor = backColor;
		this.textColor = textColor;
		this.originY = originY;
		this.width = width;

		// Height uses its own wrap: a backtick breaks the line, and otherwise a line ends before
		// the character that makes it reach the width. Each line costs getLineHeight() + 1, so
		// with font height 16, text holding one backtick between two short halves is 24 pixels
		// tall.
		textHeight = 0;
		pos = 0;
		for (int end = 1; end < text.length(); end++)
			if (text.charAt(end) == '`')
			{
				pos = end + 1;
				textHeight += getLineHeight() + 1;
			}
			else if (midlet.font.substringWidth(text, pos, end - pos) >= this.width)
			{
				// Stepping back makes the overflowing character start the next line, where the
				// loop's increment measures it again.
				end--;
				pos = end;
				textHeight += getLineHeight() + 1;
			}
		textHeight += getLineHeight() + 1;
	}

	public void setFormattedResourceText(int index, int originY, int mode, int textColor, int backColor, int width)
	{
		String tempText = new String(midlet.textChars,
			midlet.textOffsets[index],
			midlet.textOffsets[index + 1] - midlet.textOffsets[index]);
		// Indices 23 and 25 append difficulty and speed. Indices 26, 178 and 179 replace a %n
		// marker, which must be present or substring throws.
		switch (index)
		{
			case 23:
				tempText += " " + midlet.difficulty;
				break;

			case 25:
				tempText += " " + midlet.speed;
				break;

			case 26:
			{
				int marker = tempText.indexOf("%n");
				// Half the difference, floored at zero: difficulty 7 and speed 2 give 5 >> 1 = 2.
				int number = (midlet.difficulty - midlet.speed) >> 1;
				if (number < 0) number = 0;
				tempText = tempText.substring(0, marker) + number + tempText.substring(marker + 2, tempText.length());
			}
				break;
				
			case 178:
			case 179:
			{
				int marker = tempText.indexOf("%n");
				// The magnitude of lastMode, so -3 and 3 both print 3.
				int number = (midlet.lastMode < 0 ? 0 - midlet.lastMode : midlet.lastMode);
				tempText = tempText.substring(0, marker) + number + tempText.substring(marker + 2, tempText.length());
			}
			break;
		}
		setText(tempText, originY, mode, textColor, backColor, width);
	}

	public void setScrollingText(String text, int width, int iconIndex, int dur)
	{
		// Width is measured as mode 0, then mode 4 makes paint draw the boxed, scrolling form.
		// Setting pauseTicks to 5 holds the text still for five paints.
		setText(text, 1, 0, 0, 0xFFFFFF, width);
		this.iconIndex = iconIndex;
		duration = dur;
		mode = 4;
		value = cursor = 0;
		pauseTicks = 5;
		scrollPos = 0;
	}

	public void setResourceText(int index, int width, int iconIndex, int dur)
	{
		String tempText = new String(midlet.textChars,
			midlet.textOffsets[index],
			midlet.textOffsets[index + 1] - midlet.textOffsets[index]);
		switch (index)
		{
			case 178:
			case 179:
			{
				int marker = tempText.indexOf("%n");
				int number = (midlet.lastMode < 0 ? 0 - midlet.lastMode : midlet.lastMode);
				tempText = tempText.substring(0, marker) + number + tempText.substring(marker + 2, tempText.length());
			}
				break;
		}
		setScrollingText(tempText, width, iconIndex, dur);
	}

	public int getHeight()
	{
		if (mode == 2) return 27;
		return textHeight;
	}

	public int getLineHeight() {return midlet.fontHeight - 5;}

	/**
	 * This is exact because setText adds whole steps of getLineHeight() + 1.
	 */
	public int lineCount() {return textHeight / (getLineHeight() + 1);}

	public int getWidth() {return width;}

	public void scrollDown()
	{
		pauseTicks = 5;
		// 8 quarter pixels is 2 pixels; paint applies the upper bound.
		scrollPos += 8;
	}

	public void scrollUp()
	{
		pauseTicks = 5;
		scrollPos -= 8;
		if (scrollPos < 0) scrollPos = 0;
	}

	public void paint(Graphics g, int x, int y)
	{
		//clip
		int clipx = g.getClipX(), clipy = g.getClipY(),
			clipwidth = g.getClipWidth(), clipheight = g.getClipHeight();
		g.clipRect(x, y, getWidth(), getHeight());

		switch (mode)
		{
			case 0: break;

			case 3:
			case 4:
			case 5:
			{
				//get image
				Image face = null;
				int faceX = 0, faceY = 0, faceWidth = 0, faceHeight = 0, textIndent = 0, textHeight = 0;
				// Only 0 to 3 pick a 60-pixel cell, with bit 0 choosing the column and bit 1 the
				// row; index 3 on a 120 by 120 sheet picks the cell at 60, 60.
				if (iconIndex >= 4) iconIndex = 4;
				if ((iconIndex >= 0) && (iconIndex < 4))
				{
					face = midlet.screen.facesImage;
					faceWidth = faceHeight = 60;
					faceX = faceWidth * ((iconIndex & 1) % (face.getWidth() / faceWidth));
					faceY = faceHeight * ((iconIndex >> 1) % (face.getHeight() / faceHeight));
					textIndent = ((iconIndex == 0) ? 48 : 42);
					// These locals shadow the fields; textHeight here is the vertical offset of
					// the chips or cards image and of the box centre.
					textHeight = ((iconIndex == 0) ? 2 : 18);
				}
				//draw face
				if (face != null)
				{
					y += 1;
					g.setClip(x, y - faceHeight, faceWidth, faceHeight);
					g.drawImage(face, x - faceX, y - faceHeight - faceY,
						Graphics.LEFT | Graphics.TOP);
				}
				int left = x, faceBottom = y, boxHeight;
				// Icon 0 stacks the box above the face, at least 8 pixels from the top. Other
				// icons place it to the right, centred on the offset and kept 8 pixels inside the
				// screen.
				if (iconIndex == 0)
				{
					boxHeight = ((this.textHeight > y - faceHeight - 8) ?
						y - faceHeight - 8 : this.textHeight);
					x += 8;
					y = y - (faceHeight + boxHeight);
					if (y < 8) y = 8;
					else if (y + boxHeight > faceBottom) y = faceBottom - boxHeight;
				}
				else
				{
					boxHeight = ((this.textHeight > midlet.screen.screenHeight - 16) ?
						midlet.screen.screenHeight - 16 : this.textHeight);
					x += textIndent + ((face == null) ? 0 : 10);
					y = y + ((textHeight - faceHeight - (boxHeight >> 1)) + 3);
					if (y < 8) y = 8;
					else if (y + boxHeight > midlet.screen.screenHeight - 8)
						y = midlet.screen.screenHeight - 8 - boxHeight;
				}
				//draw text box
				g.setClip(0, 0, midlet.screen.screenWidth, midlet.screen.screenHeight);
				g.drawImage(midlet.boxTopLeftImage, x - 4, y - 4, Graphics.LEFT | Graphics.TOP);
				g.drawImage(midlet.boxTopRightImage, x + width - 2, y - 4,  Graphics.LEFT | Graphics.TOP);
				g.drawImage(midlet.boxBottomLeftImage, x - 4, y + boxHeight - 2,  Graphics.LEFT | Graphics.TOP);
				g.drawImage(midlet.boxBottomRightImage, x + width - 2, y + boxHeight - 2,  Graphics.LEFT | Graphics.TOP);
				// Each side is drawn outside-in: the inverse of backColor, then a shadow, then
				// backColor twice. Masking with 0xFCFCFC keeps each channel's sum within 0x3F0,
				// clear of the next channel, so a white background gives 0xBDBDBD.
				for (int index = 0, 
					shadowColor = (((0xFFFFFF - backColor) & 0xFCFCFC) +
						((backColor & 0xFCFCFC) * 3)) >> 2; 
						index < 4; ++index)
				{
					g.setColor((index == 0 ? 0xFFFFFF - backColor :
						(index == 1 ? shadowColor : backColor)));
					g.drawLine(x + 2, y + index - 4, x + width - 2, y + index - 4);
					g.drawLine(x + 2, y + boxHeight + 3 - index, x + width - 2,
						y + boxHeight + 3 - index);
					g.drawLine(x + index - 4, y + 2, x + index - 4, y + boxHeight - 2);
					g.drawLine(x + width + 3 - index, y + 2, x + width + 3 - index,
						y + boxHeight - 2);
				}
				if (face != null)
				{
					g.drawImage((iconIndex == 0 ? midlet.chipsImage : midlet.cardsImage),
						left + textIndent, faceBottom - faceHeight + textHeight,
						Graphics.LEFT | Graphics.TOP);
				}
				//clip text for scrolling
				g.setClip(clipx, clipy, clipwidth, clipheight);
				g.clipRect(x, y, width, boxHeight);
				//draw scrolling text and wrap
				if (pauseTicks > 0) --pauseTicks;
				else scrollPos += 2;
				// Scrolling stops when the text's end reaches the box bottom: textHeight 60 and
				// boxHeight 36 cap scrollPos at 96, a 24-pixel shift.
				if (scrollPos >> 2 > this.textHeight - boxHeight)
					scrollPos = ((this.textHeight - boxHeight) << 2);
				y -= (scrollPos >> 2);
				break;
			}
			// Mode 2, and any mode besides 0 and 3 to 5, restores the clip and draws nothing.
			default: g.setClip(clipx, clipy, clipwidth, clipheight); return;
		}

		//draw text with wrap
		g.setColor(backColor);
		g.fillRect(x, y, width, textHeight);
		//draw text
		g.setFont(midlet.font);
		g.setColor(textColor);
		int lineX = 0, end = 1, pos = 0;
		// This repeats setText's wrap rule, centring each line by half its spare width.
		for ( ; end < text.length(); end++)
			if (text.charAt(end) == '`')
			{
				lineX = x + ((width - midlet.font.stringWidth(text.substring(pos, end))) >> 1);
				g.drawString(text.substring(pos, end), lineX, y, Graphics.LEFT | Graphics.TOP);
				pos = end+1;
				y += getLineHeight() + 1;
			}
			else if (midlet.font.substringWidth(text, pos, end - pos) >= width)
			{
				end--;
				lineX = x + ((width - midlet.font.stringWidth(text.substring(pos, end))) >> 1);
				g.drawString(text.substring(pos, end), lineX, y, Graphics.LEFT | Graphics.TOP);
				pos = end;
				y += getLineHeight() + 1;
			}
		// Draws the remaining text, since end equals text.length() here.
		lineX = x + ((width - midlet.font.stringWidth(text.substring(pos, end))) >> 1);
		g.drawString(text.substring(pos, end), lineX, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipx, clipy, clipwidth, clipheight);
	}
}
