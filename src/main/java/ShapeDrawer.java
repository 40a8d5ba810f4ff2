/*
 * Draws animated effects pixel by pixel using 16.16 fixed-point integers: a beam that extends and
 * then retracts, an outlined ellipse, and a line with a highlighted segment that moves along it.
 * Each call draws one frame, chosen by step out of stepCount. Of the fields, only length (the
 * number of dots in drawBeam) and lineWidth (the outline passes in drawThickLine) are read here.
 */
import javax.microedition.lcdui.Graphics;

public class ShapeDrawer
{
	int startX;
	int startY;
	int length;
	int angle;
	int endX;
	int endY;
	int spacing = 0;
	boolean filled = false;
	int lineWidth = 1;
	
	public ShapeDrawer()
	{
	}
	
	public ShapeDrawer(int startX, int startY, int length, int angle, int endX, int endY)
	{
		this.startX = startX;
		this.startY = startY;
		this.length = length;
		this.angle = angle;
		this.endX = endX;
		this.endY = endY;
	}
	
	/**
	 * Up to stepCount the beam grows from the start toward the target; beyond it, it shrinks back
	 * into the target until step reaches 2 * stepCount. Example: from x 100 to 0, stepCount 10,
	 * length 10: step 5 plots x 100, 95 ... 50, and step 15 plots x 50 down to 0.
	 */
	public void drawBeam(Graphics g, int fromX, int fromY, int toX, int toY, int red, int green, int blue, int step, int stepCount)
	{
		g.setColor(red, green, blue);
		int dx = fromX - toX;
		int dy = fromY - toY;
		int dxFixed = intToFixed(dx);
		int dyFixed = intToFixed(dy);
		int stepDxFixed = fixedDivide(dxFixed, intToFixed(stepCount));
		int stepDyFixed = fixedDivide(dyFixed, intToFixed(stepCount));
		
		if (step <= stepCount)
		{
			int reachXFixed = fixedMultiply(stepDxFixed, intToFixed(step));
			int reachYFixed = fixedMultiply(stepDyFixed, intToFixed(step));
			int dotDxFixed = fixedDivide(reachXFixed, intToFixed(length));
			int dotDyFixed = fixedDivide(reachYFixed, intToFixed(length));
			
			// length + 1 dots are spread evenly over the reached distance, and each dot is a
			// zero-length line, which plots one pixel.
			for (int dot = 0; dot <= length; dot++)
			{
				int dotXFixed = fixedMultiply(dotDxFixed, intToFixed(dot));
				int dotYFixed = fixedMultiply(dotDyFixed, intToFixed(dot));
				int dotX = fixedToInt(dotXFixed);
				int dotY = fixedToInt(dotYFixed);
				g.drawLine(fromX - dotX, fromY - dotY, fromX - dotX, fromY - dotY);
			}
		}
		else
		{
			// stepsLeft counts down from stepCount to 0, and the dots run from the target out
			// toward the start.
			int stepsLeft = (stepCount * 2) - step;
			int reachXFixed = fixedMultiply(stepDxFixed, intToFixed(stepsLeft));
			int reachYFixed = fixedMultiply(stepDyFixed, intToFixed(stepsLeft));
			int dotDxFixed = fixedDivide(reachXFixed, intToFixed(length));
			int dotDyFixed = fixedDivide(reachYFixed, intToFixed(length));
			
			for (int dot = 0; dot <= length; dot++)
			{
				int dotXFixed = fixedMultiply(dotDxFixed, intToFixed(dot));
				int dotYFixed = fixedMultiply(dotDyFixed, intToFixed(dot));
				int dotX = fixedToInt(dotXFixed);
				int dotY = fixedToInt(dotYFixed);
				int reachX = fixedToInt(reachXFixed);
				int reachY = fixedToInt(reachYFixed);
				g.drawLine(toX + reachX - dotX, toY + reachY - dotY, toX + reachX - dotX, toY + reachY - dotY);
			}
		}
	}
	
	/**
	 * Plots only the top and bottom edge pixel of each column, so the result is an outline, with
	 * heights scaled by 3/4 to make an ellipse. Example: radius 5, dx 3 gives 25 - 9 = 16, a root
	 * near 4, and 4 * 3 / 4 = 3.
	 */
	public void drawDisk(Graphics g, int x, int y, int red, int green, int blue, int radius)
	{
		g.setColor(red, green, blue);
		
		for (int dx = radius * -1; dx <= radius; dx++)
		{
			int dySquared = (radius * radius) - (dx * dx);
			int dy = fixedToInt(fixedSqrt(intToFixed(dySquared)));
			int squashedDy = dy * 3 / 4;
			g.drawLine(x + dx, y + squashedDy, x + dx, y + squashedDy);
			g.drawLine(x + dx, y - squashedDy, x + dx, y - squashedDy);
		}
	}
	
	/**
	 * Draws the whole line in the main colour, then one stepCount-th of it, chosen by step, framed
	 * by outline-coloured copies. stepCount must not be 0 or the % throws ArithmeticException.
	 * Example: step 1 selects segment 0, and step stepCount + 1 wraps back to it.
	 */
	public void drawThickLine(Graphics g, int red, int green, int blue, int outlineRed, int outlineGreen, int outlineBlue, int x1, int y1, int x2, int y2, int step, int stepCount)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int stepIndex = (step - 1) % stepCount;
		int dxFixed = intToFixed(dx);
		int dyFixed = intToFixed(dy);
		int stepDxFixed = fixedDivide(dxFixed, intToFixed(stepCount));
		int stepDyFixed = fixedDivide(dyFixed, intToFixed(stepCount));
		int offsetXFixed = fixedMultiply(stepDxFixed, intToFixed(stepIndex));
		int offsetYFixed = fixedMultiply(stepDyFixed, intToFixed(stepIndex));
		int stepDx = fixedToInt(stepDxFixed);
		int stepDy = fixedToInt(stepDyFixed);
		int offsetX = fixedToInt(offsetXFixed);
		int offsetY = fixedToInt(offsetYFixed);
		g.setColor(red, green, blue);
		g.drawLine(x1, y1, x2, y2);
		
		for (int outline = 1; outline <= this.lineWidth; outline++)
		{
			// Steep lines get their outline copies shifted in x and shallow lines in y, one pixel
			// further out on each pass; the segment itself is redrawn in the main colour every
			// pass.
			if (Math.abs(x2 - x1) <= Math.abs(y2 - y1))
			{
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + offsetX + outline, y1 + offsetY, x1 + offsetX + stepDx + outline, y1 + offsetY + stepDy);
				g.setColor(red, green, blue);
				g.drawLine(x1 + offsetX, y1 + offsetY, x1 + offsetX + stepDx, y1 + offsetY + stepDy);
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + offsetX - outline, y1 + offsetY, x1 + offsetX + stepDx - outline, y1 + offsetY + stepDy);
			}
			else
			{
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + offsetX, y1 + offsetY + outline, x1 + offsetX + stepDx, y1 + offsetY + stepDy + outline);
				g.setColor(red, green, blue);
				g.drawLine(x1 + offsetX, y1 + offsetY, x1 + offsetX + stepDx, y1 + offsetY + stepDy);
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + offsetX, y1 + offsetY - outline, x1 + offsetX + stepDx, y1 + offsetY + stepDy - outline);
			}
		}
	}
	
	// 16.16 fixed-point helpers
	public static int fixedToInt(int fixed)
	{
		return fixed >> 16;
	}
	
	public static int intToFixed(int i)
	{
		// Inputs must stay within ±32767, or the shift overflows.
		return i << 16;
	}
	
	/**
	 * Shifting the dividend up 32 bits and the quotient down 16 keeps the 16.16 scale: 3.0 / 2.0
	 * gives 98304, which is 1.5. A zero divisor returns the largest int instead of throwing.
	 */
	public static int fixedDivide(int dividend, int divisor)
	{
		if (divisor == 0)
		{
			return 0x7FFFFFFF;
		}
		return (int) ((((long)dividend << 32) / (long)divisor) >> 16);
	}
	
	public static int fixedMultiply(int multiplicand, int multiplier)
	{
		// The 64-bit product carries 32 fraction bits, and shifting right by 16 restores 16.16.
		return (int)(((long)multiplicand * (long)multiplier) >> 16);
	}
	    
	// Square root by eight Newton iterations, starting from (x + 1) / 2
	public static int fixedSqrt(int x)
	{
		// 65536 is 1.0, so this is (x + 1) / 2. For x = 0 the guess halves on each pass down to
		// 128, which fixedToInt reads as 0.
		int tmp = (x + 65536) >> 1;
		for(int i = 0; i < 8; i++)
		{
			tmp = (tmp + fixedDivide(x, tmp)) >> 1;
	    }
		return tmp;
	}
}
