/*
 * Draws a labelled button from one shared bitmap, fitted to the button's width, with a centred
 * label and a haze overlay while pressed. The bitmap is loaded by the first constructor and kept
 * in a static field for later buttons, and failed records a load error on the instance that tried.
 * Labels form a list: nextLabel cycles through it, setLabelIndex clamps into it, and both update
 * label.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuButton
{
	public static Image buttonImage = null;
	
	public int x;
	
	public int y;
	
	public int width;
	
	public int height;
	
	public boolean pressed = false;
	
	private Vector labels = new Vector();
	
	public int labelIndex = 0;
	
	public String label;
	
	private BitmapFont font;
	
	boolean failed = false;
	
	public MenuButton(int x, int y, int width, int height, String label, BitmapFont font)
	{
		// Only loads while the field is null, so after a failure the next button tries again.
		if (buttonImage == null) try
		{
			buttonImage = Image.createImage("/medbtn.png");
		}
		catch (IOException exc) {failed = true; }

		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		this.addLabel(label);
		// The first label becomes the shown one, matching labelIndex 0.
		this.label = (String)labels.elementAt(0);
	}
	
	public void draw(Graphics graphics)
    {
        int imageWidth = buttonImage.getWidth();

        if (imageWidth == width && buttonImage.getHeight() == height)
        {
            graphics.drawImage(buttonImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (imageWidth >= width)
        {
            // Image wider than the button: the left half comes from the image's left edge and the
            // right half from its right edge. Example: image 80, width 60 puts image columns 50 to
            // 79 at x + 30 and columns 0 to 29 at x.
            int half = width / 2;
            graphics.setClip(x + half, y, width, height);
            int offset = buttonImage.getWidth() - width;
            graphics.drawImage(buttonImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x, y, half, height);
            graphics.drawImage(buttonImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (buttonImage.getWidth() < width)
        {
            // Image narrower than the button: the image without its last column goes on the left,
            // and the image from column 1 onward goes at the right edge.
            int span = buttonImage.getWidth() - 1;
            graphics.setClip(x, y, span, height);
            graphics.drawImage(buttonImage, x, y, Graphics.LEFT | Graphics.TOP);
            int right = x + width - buttonImage.getWidth();
            graphics.setClip(right + 1, y, width - 1, height);
            graphics.drawImage(buttonImage, right, y, Graphics.LEFT | Graphics.TOP);
        }

        // A taller image gets a dark bottom and right edge line, kept inside the button's clip.
        if (buttonImage.getHeight() > height)
        {
            graphics.setColor(86, 73, 69);
            graphics.setClip(x, y, width, height);
            graphics.drawLine(x + 1, height + y - 1, width + x, height + y - 1);
            graphics.drawLine(width + x, height + y - 1, width + x, y + 1);
        }

        font.drawStringCentered(graphics, label, x, y, width, height);

        if (pressed)
        {
            Archon.fillTiled(graphics, Archon.hazeImage, x, y, width, height);
        }
    }
	
	public void addLabel(String string)
	{
		labels.addElement(string);
	}
	
	/**
	 * Wraps past the last label: with 2 labels, index 1 advances to 0.
	 */
	public void nextLabel()
	{
		labelIndex++;
		
		if (labelIndex > labels.size() - 1)
		{
			labelIndex = 0;
		}
		
		label = (String)labels.elementAt(labelIndex);
	}
	
	/**
	 * Clamps out-of-range indexes; with 2 labels, 5 becomes 1 and -3 becomes 0.
	 */
	public void setLabelIndex(int index)
	{
		labelIndex = index;
		
		if (labelIndex < 0)
		{
			labelIndex = 0;
		}
		
		if (labelIndex > labels.size() - 1)
		{
			labelIndex = labels.size() - 1;
		}
		
		label = (String)labels.elementAt(labelIndex);
	}
}
