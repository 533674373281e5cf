/*
 * Forwards drawing calls to a Graphics kept in a package-visible field, which the code holding
 * this painter must set before drawing. Text goes back to the owning GameScreen with the current
 * fontId and a top-left anchor, and images are fetched from it by id and skipped when the lookup
 * returns null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Painter - Graphics wrapper class for painting operations
 */
public final class Painter {
		Graphics graphics;
		/**
		 * -1 until code in the package picks a font; it is passed unchanged to drawFontText.
		 */
		int fontId =-1;
		int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
		private GameScreen owner = null;

		
		private Painter(){
		}
		public Painter(GameScreen screen){
			owner = screen;
		}
		public final void drawLine(int x1,int y1,int x2,int y2){
			graphics.drawLine(x1,y1,x2,y2);
		}
		public final void drawRect(int x, int y, int width, int height) {
			graphics.drawRect(x, y, width, height);
		}
		public final void drawText(String text,int x, int y) {
			owner.drawFontText(this,fontId,text,x,y, Graphics.LEFT | Graphics.TOP);
		}
		public final void fillRect(int x, int y, int width, int height) {
			graphics.fillRect(x, y, width, height);
		}
		public final void setClip(int x, int y, int width, int height) {
			graphics.setClip(x, y, width, height);
		}
		public final void setColor(int color) {
			graphics.setColor(color);
		}
		public final void setColor(int r, int g, int b) {
			graphics.setColor(r,g,b);

		}
		public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,int y3) {
			graphics.fillTriangle(x1,y1,x2,y2,x3,y3);
		}
		public final void drawImage(int imageId, int x, int y, int anchor) {
			Image image = null;
			if((image = owner.getImage(imageId)) != null)
				graphics.drawImage(image,x,y,anchor);
		}
	}
