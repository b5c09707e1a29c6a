package mac;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Helper class for scrollable and word-wrapped, non-editable text.
 */
public class WrappedText {
	
	/**
	 * Rectangular bounds of the text.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	
	/**
	 * The complete text.
	 */
	private String text = null;
	
	/**
	 * The font used to draw the text.
	 */
	private Font font = null;
	
	/**
	 * The height of a single line of text (total height of the text is equal
	 * to <code>lineHeight * lineCount</code>).
	 */
	private int lineHeight;
	
	/**
	 * The index of the currently topmost displayed line.
	 */
	private int currentLine = 0;
		
	/**
	 * A vector containing all the single lines of this text.
	 */
	private Vector lines;
	
	/**
	 * The number of lines this text is composed of.
	 */
	private int lineCount;
	
	/**
	 * The spacing in between the single lines.
	 */
	private int lineSpacing;
	
	/**
	 * Indicates whether this text needs to be redrawn on the next refresh of
	 * the screen.
	 */
	public boolean dirty = false;

	/**
	 * Splits the text into lines that fit within width. Text and font must be non-null. A line is
	 * cut at the character that overflows, not at a space. With width 10 and 3-pixel characters,
	 * "abcdef" becomes "abc" (adding "d" reaches 12) and "def". Empty text gives zero lines.
	 */
	public WrappedText( String text,
			int x, int y,
			int width, int height,
			int lineSpacing,
			Font font ) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.lineSpacing = lineSpacing;
		this.font = font;
		int currentWidth;
		int lastWordStart = 0;
		// Each line sits lineHeight + lineSpacing pixels below the one before it.
		lineHeight = font.getHeight();
		lineCount = 0;
		lines = new Vector( 5, 2 );
		for( int i = 0; i < this.text.length(); i++ ) {
			char character = this.text.charAt( i );
			// The whole pending line is measured again for every character.
			currentWidth = font.stringWidth( this.text.substring(
				lastWordStart, i + 1 ) );
			// If the current character is the last character or a new line or
			// the current line is too long for the space available then
			// finish the current line.
			if( currentWidth >= this.width || i == this.text.length() - 1 ||
					character == '\n' ) {
				// The last line keeps its final character when it fits.
				if( i == this.text.length() - 1 && character != '\n' &&
						currentWidth < this.width ) {
					lines.addElement( this.text.substring( lastWordStart ) );
				} else {
					// The character that ends the line (overflowing or newline) is left out of it.
					lines.addElement( this.text.substring( lastWordStart, i ) );
					// An overflowing last character makes a line of its own.
					if( i == this.text.length() - 1 && character != '\n' ) {
						lines.addElement( this.text.substring( i ) );
						lineCount++;
					}
				}
				// Skip new line characters.
				if( character == '\n' ) {
					// The newline is dropped, so the next line starts after it.
					lastWordStart = i + 1;
				} else {
					// The overflowing character begins the next line.
					lastWordStart = i;
				}
				// Always matches lines.size(), because it rises only alongside addElement.
				lineCount++;
			}
		}
	}

	/**
	 * Leaves every field at its default; lines stays null.
	 */
	public WrappedText() {}

	/**
	 * Paints the text.
	 */
	public void paint( Graphics g, int textX, int textY ) {
		// The caller's clip is saved so it can be restored after drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Lines below the bounds are still drawn but clipped away; textX/textY position the text
		// independently of x/y.
		g.setClip( x, y, width, height );
		g.setFont( font );
		for( int i = currentLine; i < lines.size(); i++ ) {
			g.drawString( (String)lines.elementAt( i ), textX,
				textY + ( i - currentLine ) * ( lineHeight + lineSpacing ),
				Graphics.LEFT | Graphics.TOP );
		}
		g.setClip( clipX, clipY, clipWidth, clipHeight );
		dirty = false;
	}

	/**
	 * Viewport scrolling...
	 */

	public boolean hasNext() {
		// Scrolling stops once the last line is at the top; with zero lines this is false.
		if( currentLine < lineCount - 1 ) {
			return true;
		} else {
			return false;
        }
	}

	public boolean hasPrevious() {
		if( currentLine > 0 ) {
			return true;
		} else {
			return false;
        }
	}

	public void scrollDown() {
		if( currentLine < lineCount -1 ) {
			currentLine++;
			// Marked dirty only when the position actually changes.
			dirty = true;
		}
	}

	public void scrollUp() {
		if( currentLine > 0 ) {
			currentLine--;
			dirty = true;
		}
	}

}
