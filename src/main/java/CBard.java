/*
 * Applet that draws a story passed to SetStory, one line for each newline-separated segment, two
 * pixels from the left edge and starting one line height down. start reads the hexadecimal
 * backgroundColor and fontSize parameters, and paint builds its font from the graphics default
 * face at that size.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class CBard extends Applet{
	private int fontSize;
	private StringBuffer story;
	private Font font;
	public final synchronized void stop(){
		
	}
	public final synchronized void paint(
		Graphics g)
	{
		if (g == null) {
			return;
		}
		if (story != null) {
			// The font is built only once, on the first paint that has a story, so a later change
			// to fontSize does not affect it.
			if (this.font == null) {
				Font font = g.getFont();
				String name = font.getName();
				int style = font.getStyle();
				this.font = new
					Font(
						name,
						style,
						fontSize
				);
			}
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			StringBuffer strBuf = new StringBuffer();
			int lh = fm.getHeight();
			int y = lh;
			for (
				int i = 0;
				i < story.length();
				i++)
			{	char c = story.charAt(i);
				if (c == '\n') {
					g.drawString(
						strBuf.toString(),
						2,
						y
					);
					y += lh;
					strBuf = new StringBuffer();
				} else {
					strBuf.append(c);
				}
			}
			// Draws the text after the last newline, or the whole story if it has none; a trailing
			// newline draws an empty string.
			g.drawString(strBuf.toString(), 2, y);
		}
	}
	public final synchronized void init(){
		
	}
	public final synchronized void SetStory(
		String Story)
	{
		if (Story == null) {
			return;
		}
		// A null story is ignored and the previous text is kept.
		story = new StringBuffer(Story);
		//「再描画」のリクエストを出す
		repaint();	
	}
	public final synchronized void start() {
		final int defaultFontSize = 0x0008;
		String backgroundColor =
			getParameter("backgroundColor");
		int bc = 0xFFFFFFFF;
		if (backgroundColor != null) {
			// Parsed as hexadecimal, e.g. "FF0000" gives red; text that is not hex throws
			// NumberFormatException out of start.
			bc = Integer.valueOf(backgroundColor, 16).intValue();
		}
		setBackground(new Color(bc));
		fontSize = defaultFontSize;
		// the font size parameter is read as a hexadecimal number
		String fontSizeS = getParameter("fontSize");
		if (fontSizeS != null) {
			fontSize = Integer.valueOf(fontSizeS, 16);
		}
	}
}
