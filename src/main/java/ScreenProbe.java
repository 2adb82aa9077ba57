/*
 * Blank canvas used only to read screen size and input capabilities.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenProbe extends Canvas {
		
    public final void paint(Graphics graphics) {
    }
}
