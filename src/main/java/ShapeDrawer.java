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
	
	public void drawRotatedPoint(Graphics g, int centerOfRotationX, int centerOfRotationY, int x, int y, int red, int green, int blue, int referenceAngleBase, int maximumReferenceAngle)
	{
		g.setColor(red, green, blue);
		int xCalculationDifference = centerOfRotationX - x;
		int yCalculationDifference = centerOfRotationY - y;
		int xFixedDifference = intToFixed(xCalculationDifference);
		int yFixedDifference = intToFixed(yCalculationDifference);
		int xDivisionDifference = fixedDivide(xFixedDifference, intToFixed(maximumReferenceAngle));
		int yDivisionDifference = fixedDivide(yFixedDifference, intToFixed(maximumReferenceAngle));
		
		if (referenceAngleBase <= maximumReferenceAngle)
		{
			int xDifferenceByMaximumReferenceAngle = fixedMultiply(xDivisionDifference, intToFixed(referenceAngleBase));
			int yDifferenceByMaximumReferenceAngle = fixedMultiply(yDivisionDifference, intToFixed(referenceAngleBase));
			int xDifferenceByLength = fixedDivide(xDifferenceByMaximumReferenceAngle, intToFixed(length));
			int yDifferenceByLength = fixedDivide(yDifferenceByMaximumReferenceAngle, intToFixed(length));
			
			for (int lengthCoefficient = 0; lengthCoefficient <= length; lengthCoefficient++)
			{
				int xDifferenceDrawAdjustment = fixedMultiply(xDifferenceByLength, intToFixed(lengthCoefficient));
				int yDifferenceDrawAdjustment = fixedMultiply(yDifferenceByLength, intToFixed(lengthCoefficient));
				int xDifferenceToDraw = fixedToInt(xDifferenceDrawAdjustment);
				int yDifferenceToDraw = fixedToInt(yDifferenceDrawAdjustment);
				g.drawLine(centerOfRotationX - xDifferenceToDraw, centerOfRotationY - yDifferenceToDraw, centerOfRotationX - xDifferenceToDraw, centerOfRotationY - yDifferenceToDraw);
			}
		}
		else
		{
			int anotherReferenceAngle = (maximumReferenceAngle * 2) - referenceAngleBase;
			int xDifferenceByMaximumReferenceAngle = fixedMultiply(xDivisionDifference, intToFixed(anotherReferenceAngle));
			int yDifferenceByMaximumReferenceAngle = fixedMultiply(yDivisionDifference, intToFixed(anotherReferenceAngle));
			int xDifferenceByLength = fixedDivide(xDifferenceByMaximumReferenceAngle, intToFixed(length));
			int yDifferenceByLength = fixedDivide(yDifferenceByMaximumReferenceAngle, intToFixed(length));
			
			for (int lengthCoefficient = 0; lengthCoefficient <= length; lengthCoefficient++)
			{
				int xDifferenceDrawAdjustment = fixedMultiply(xDifferenceByLength, intToFixed(lengthCoefficient));
				int yDifferenceDrawAdjustment = fixedMultiply(yDifferenceByLength, intToFixed(lengthCoefficient));
				int xDifferenceToDraw = fixedToInt(xDifferenceDrawAdjustment);
				int yDifferenceToDraw = fixedToInt(yDifferenceDrawAdjustment);
				int xIterativeDifference = fixedToInt(xDifferenceByMaximumReferenceAngle);
				int yIterativeDifference = fixedToInt(yDifferenceByMaximumReferenceAngle);
				g.drawLine(x + xIterativeDifference - xDifferenceToDraw, y + yIterativeDifference - yDifferenceToDraw, x + xIterativeDifference - xDifferenceToDraw, y + yIterativeDifference - yDifferenceToDraw);
			}
		}
	}
	
	public void drawDisk(Graphics g, int x, int y, int red, int green, int blue, int radius)
	{
		g.setColor(red, green, blue);
		
		for (int xDrawingIteration = radius * -1; xDrawingIteration <= radius; xDrawingIteration++)
		{
			int xRadiusDistance = (radius * radius) - (xDrawingIteration * xDrawingIteration);
			int yRadiusDistance = fixedToInt(fixedSqrt(intToFixed(xRadiusDistance)));
			int yWithTwoThirdsMod = yRadiusDistance * 3 / 4;
			g.drawLine(x + xDrawingIteration, y + yWithTwoThirdsMod, x + xDrawingIteration, y + yWithTwoThirdsMod);
			g.drawLine(x + xDrawingIteration, y - yWithTwoThirdsMod, x + xDrawingIteration, y - yWithTwoThirdsMod);
		}
	}
	
	public void drawThickLine(Graphics g, int red, int green, int blue, int outlineRed, int outlineGreen, int outlineBlue, int x1, int y1, int x2, int y2, int spacing, int lineWidth)
	{
		int xCalculationDifference = x2 - x1;
		int yCalculationDifference = y2 - y1;
		int xCalculationDifferenceModduloSpacing = (spacing - 1) % lineWidth;
		int xCalculationDifferenceFixed = intToFixed(xCalculationDifference);
		int yCalculationDifferenceFixed = intToFixed(yCalculationDifference);
		int xCalculationDifferenceFixedDividedByLineWidthModdulo = fixedDivide(xCalculationDifferenceFixed, intToFixed(lineWidth));
		int yCalculationDifferenceFixedDividedByLineWidthModdulo = fixedDivide(yCalculationDifferenceFixed, intToFixed(lineWidth));
		int xCalculationDifferenceFixedMultipliedByModduloSpacing = fixedMultiply(xCalculationDifferenceFixedDividedByLineWidthModdulo, intToFixed(xCalculationDifferenceModduloSpacing));
		int yCalculationDifferenceFixedMultipliedByModduloSpacing = fixedMultiply(yCalculationDifferenceFixedDividedByLineWidthModdulo, intToFixed(xCalculationDifferenceModduloSpacing));
		int xCalculationDifferenceDrawingAdjustment = fixedToInt(xCalculationDifferenceFixedDividedByLineWidthModdulo);
		int yCalculationDifferenceDrawingAdjustment = fixedToInt(yCalculationDifferenceFixedDividedByLineWidthModdulo);
		int xCalculationDifferenceModduloSpacingDrawingAdjustment = fixedToInt(xCalculationDifferenceFixedMultipliedByModduloSpacing);
		int yCalculationDifferenceModduloSpacingDrawingAdjustment = fixedToInt(yCalculationDifferenceFixedMultipliedByModduloSpacing);
		g.setColor(red, green, blue);
		g.drawLine(x1, y1, x2, y2);
		
		for (int lineOutlineIterator = 1; lineOutlineIterator <= this.lineWidth; lineOutlineIterator++)
		{
			if (Math.abs(x2 - x1) <= Math.abs(y2 - y1))
			{
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + lineOutlineIterator, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment + lineOutlineIterator, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment);
				g.setColor(red, green, blue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment);
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment - lineOutlineIterator, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment - lineOutlineIterator, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment);
			}
			else
			{
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + lineOutlineIterator, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment + lineOutlineIterator);
				g.setColor(red, green, blue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment);
				g.setColor(outlineRed, outlineGreen, outlineBlue);
				g.drawLine(x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment - lineOutlineIterator, x1 + xCalculationDifferenceModduloSpacingDrawingAdjustment + xCalculationDifferenceDrawingAdjustment, y1 + yCalculationDifferenceModduloSpacingDrawingAdjustment + yCalculationDifferenceDrawingAdjustment - lineOutlineIterator);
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
		return i << 16;
	}
	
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
		return (int)(((long)multiplicand * (long)multiplier) >> 16);
	}
	    
	// Square root by eight Newton iterations, starting from (x + 1) / 2
	public static int fixedSqrt(int x)
	{
		int tmp = (x + 65536) >> 1;
		for(int i = 0; i < 8; i++)
		{
			tmp = (tmp + fixedDivide(x, tmp)) >> 1;
	    }
		return tmp;
	}
}
