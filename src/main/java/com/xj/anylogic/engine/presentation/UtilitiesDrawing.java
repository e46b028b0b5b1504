package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.DrawingSupport;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * A collection of utility methods for drawing model element primitives.
 * This class also provides some other utility methods related to presentation,
 * such as getting default fonts and strokes and others.
 */
public final class UtilitiesDrawing {

	/**
	 * Static-only helper. The private constructor blocks instantiation from outside, and the throw
	 * also stops instantiation through reflection.
	 */
	private UtilitiesDrawing() {
		throw new UnsupportedOperationException();
	}
	// getters

	/**
	 * Returns the presentation default font.
	 * @return the default font
	 */
	public static Font getDefaultFont() {
		// Public callers reach the fonts through this class, so they never have to name the
		// internal support package.
		return PresentationStyle.getDefaultFont();
	}

	/**
	 * Returns the presentation default font with custom size.
	 *
	 * @param size the font size
	 * @return the default font
	 */
	public static Font getDefaultFont(int size) {
		// The size is passed through unchanged, with no range check at this level.
		return PresentationStyle.getDefaultFont(size);
	}

	/**
	 * Returns the font size adjusted to the screen.
	 * @param fontSize the original font size
	 * @return the adjusted font size
	 *
	 * @throws RuntimeException when called in a headless environment.
	 */
	public static int getAdjustedFontSize(int fontSize) {
		// HeadlessException is already unchecked. It is rewrapped so callers get a
		// RuntimeException with the headless message and the original as its cause. A catch clause
		// for HeadlessException itself will not match what leaves this method.
		try {
			return DrawingSupport.getAdjustedFontSize(fontSize);
		}
		catch(HeadlessException e){
			throw new RuntimeException(Messages.HEADLESS_ERROR, e);
		}
	}

	/**
	 * Returns the default stroke.
	 * @return the default stroke
	 */
	public static BasicStroke getDefaultStroke() {
		return DrawingSupport.getDefaultStroke();
	}

	/**
	 * Returns the thinnest stroke.
	 * @return the thinnest stroke
	 */
	public static BasicStroke getThinnestStroke() {
		return DrawingSupport.getThinnestStroke();
	}

	/**
	 * Sets back the default versions of the presentation fonts.
	 */
	public static void setDefaultFonts() {
		// Font objects are immutable, so fonts handed out earlier keep their settings. Only fonts
		// obtained after this call can reflect the reset.
		PresentationStyle.setDefaultFonts();
	}
	// drawing

	/**
	 * Tests if the specified coordinates are inside the boundary
	 * of the arc specified by <code>x</code>, <code>y</code>, <code>w</code>,
	 * <code>h</code>, <code>startAngle</code>, and <code>angleExtent</code>.
	 *
	 * @param x the x location of the enclosing rectangle of the arc to be tested for containment
	 * @param y the y location of the enclosing rectangle of the arc to be tested for containment
	 * @param w the width of the enclosing rectangle of the arc to be tested for containment
	 * @param h the height of the enclosing rectangle of the arc to be tested for containment
	 * @param startAngle the beginning angle of the arc to be tested for containment
	 * @param angleExtent the angular extent of the arc to be tested for containment
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the arc;
	 * <code>false</code> otherwise.
	 */
	public static boolean arcContains(double x,double y,double w, double h, double startAngle, double angleExtent) {
		// The angles are forwarded exactly as given. No unit conversion or normalisation happens
		// here.
		return DrawingSupport.arcContains(x,y,w,h,startAngle,angleExtent);
	}

	/**
	 * Tests if the specified coordinates are inside the boundary
	 * of a curve specified by <code>xPoints</code> and <code>yPoints</code>.
	 *
	 * @param pX - X coordinate to be tested.
	 * @param pY - Y coordinate to be tested.
	 * @param nPoints the total number of points in the specified curve.
	 * @param xPoints the array of x coordinates of the points specifying the curve.
	 * @param yPoints the array of y coordinates of the points specifying the curve.
	 *
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the curve;
	 * <code>false</code> otherwise.
	 */
	public static boolean curveContains(double pX, double pY, int nPoints, double[] xPoints, double[] yPoints) {
		// nPoints is forwarded independently of the array lengths. Keeping it no larger than
		// either array is up to the caller.
		return DrawingSupport.curveContains(pX,pY,nPoints,xPoints,yPoints,false,false);
	}


	/**
	 * Draws an arc.
	 *
	 * @param panel the presentation panel
	 * @param g the graphics object used for drawing the arc
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the arc
	 * @param width the width of the arc bounding rectangle
	 * @param height the height of the arc bounding rectangle
	 * @param fillColor the color used to fill the arc
	 * @param drawColor the color used to draw the arc outline
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param opacity the transparency level of the arc
	 * @param lineWidthPixels the width of the outline in pixels
	 * @param startAngle the angle at which the arc begins
	 * @param angleExtent the angular extent of the arc
	 * @param lineStyle the style of the outline
	 */
	public static void drawArc(Panel panel, Graphics2D g, AffineTransform rootTransform, double x, double y, double theta,
			double width, double height, Color fillColor, Color drawColor,
			double scaleFactor, double opacity, double lineWidthPixels, double startAngle, double angleExtent, int lineStyle)
	{
		// Many adjacent parameters are doubles, so a swapped pair still compiles. The order here
		// must match the DrawingSupport signature exactly.
		DrawingSupport.drawArc(g,rootTransform,x,y,theta,width,height,fillColor,drawColor,scaleFactor,opacity,lineWidthPixels,startAngle,angleExtent,lineStyle);
	}

	/**
	 * Draws a CAD shape.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the shape
	 * @param rootTransform the current presentation root affine transformation
	 * @param xShape the x coordinate relative to the 2D transformation
	 * @param yShape the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param widthPres the width of the shape in presentation units
	 * @param heightPres the height of the shape in presentation units
	 * @param opacity the transparency level of the shape
	 * @param presentable the presentable object the shape belongs to
	 * @param icon the icon used for displaying the CAD shape in the model
	 * @param path the path of the CAD shape
	 * @param chars the characters from which the path is built
	 */
	public static void drawCAD(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double xShape, double yShape,
			double theta, double scaleFactor, double widthPres, double heightPres, double opacity, Presentable presentable, String icon,
			String path, String[] chars)
	{
		// The shorter overload always draws with isVector set to false.
		drawCAD(panel,g2d,rootTransform,xShape,yShape,theta,scaleFactor,widthPres,heightPres,opacity,presentable,icon,path,chars,false);

	}

	/**
	 * Draws a CAD shape.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the shape
	 * @param rootTransform the current presentation root affine transformation
	 * @param xShape the x coordinate relative to the 2D transformation
	 * @param yShape the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param widthPres the width of the shape in presentation units
	 * @param heightPres the height of the shape in presentation units
	 * @param opacity the transparency level of the shape
	 * @param presentable the presentable object the shape belongs to
	 * @param icon the icon used for displaying the CAD shape in the model
	 * @param path the path of the CAD shape
	 * @param chars the characters from which the path is built
	 * @param isVector specifies whether the shape is vectorial
	 */
	public static void drawCAD(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double xShape, double yShape,
			double theta, double scaleFactor, double widthPres, double heightPres, double opacity, Presentable presentable, String icon,
			String path, String[] chars, boolean isVector)
	{
		// Both drawCAD overloads end here. Panel and presentable are passed on together with the
		// icon and path strings.
		DrawingSupport.drawCAD(panel,g2d,rootTransform,xShape,yShape,theta,scaleFactor,widthPres,heightPres,opacity,presentable,icon,path,chars,isVector);
	}

	/**
	 * Draws a curve in the current presentation root affine transformation.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the curve
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the curve
	 * @param offsetX the reference offset along the x-axis
	 * @param offsetY the reference offset along the y-axis
	 * @param fillColor the color used to fill the shape
	 * @param drawColor the color used to draw the shape outline
	 * @param nPoints the total number of anchor points defining the curve
	 * @param xPoints an array of the anchor point coordinates along the x-axis
	 * @param yPoints an array of the anchor point coordinates along the y-axis
	 * @param isClosed if <code>true</code>, segment connecting the first and the last point is added
	 * @param lineWidthPixels the width of the line thickness in pixels
	 * @param smoothDegree the smoothness of the curve
	 *
	 * @deprecated use {@link #drawCurve(Panel, Graphics2D, AffineTransform, double, double, double, double, double, Color, Color, int, boolean, double[], double[], boolean, double, int)}
	 */
	@Deprecated
	public static void drawCurve(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y,
			double theta, double offsetX, double offsetY, Color fillColor, Color drawColor,
			int nPoints, double[] xPoints, double[] yPoints, boolean isClosed, double lineWidthPixels, int smoothDegree)
	{
		// The deprecated form's isClosed becomes isGloballyClosed of the newer overload. The newer
		// isClosed flag after nPoints is always false from this path.
		drawCurve(panel,g2d,rootTransform,x,y,theta,offsetX,offsetY,fillColor,drawColor,nPoints,false,xPoints,yPoints,isClosed,lineWidthPixels,smoothDegree);
	}

	/**
	 * Draws a curve in the current presentation root affine transformation.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the curve
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the curve
	 * @param offsetX the reference offset along the x-axis
	 * @param offsetY the reference offset along the y-axis
	 * @param fillColor the color used to fill the shape
	 * @param drawColor the color used to draw the shape outline
	 * @param nPoints the total number of anchor points defining the curve
	 * @param isClosed if <code>true</code>, segment connecting the first and the last point is added
	 * @param xPoints an array of the anchor point coordinates along the x-axis
	 * @param yPoints an array of the anchor point coordinates along the y-axis
	 * @param isGloballyClosed if <code>true</code>, segment connecting the first and the last point is added
	 * @param lineWidthPixels the width of the line thickness in pixels
	 * @param smoothDegree the smoothness of the curve
	 */
	public static void drawCurve(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, double theta,
			double offsetX, double offsetY, Color fillColor, Color drawColor, int nPoints, boolean isClosed,
			double[] xPoints, double[] yPoints, boolean isGloballyClosed, double lineWidthPixels, int smoothDegree)
	{
		// The order differs from drawPolyLine. Here x, y and theta come before offsetX and
		// offsetY, and nPoints and isClosed sit between the colors and the point arrays.
		DrawingSupport.drawCurve(g2d,rootTransform,x,y,theta,offsetX,offsetY,fillColor,drawColor,nPoints,isClosed,xPoints,yPoints,isGloballyClosed,lineWidthPixels,smoothDegree);
	}

	/**
	 * Draws an image.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the image
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate of the image relative to the 2D transformation
	 * @param y the y coordinate of the image relative to the 2D transformation
	 * @param theta the rotation angle of the image
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param width the width defined in presentation units of the image to be drawn
	 * @param height the height defined in presentation units of the image to be drawn
	 * @param opacity the transparency level of the image
	 * @param presentable the presentable object the image belongs to
	 * @param icon the icon used for displaying the image in the model
	 * @param path the path of the image
	 */
	public static void drawImage(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, double theta,
			double scaleFactor, double width, double height, double opacity, Presentable presentable, String icon, String path)
	{
		// As with drawCAD, panel and presentable are forwarded along with the icon and path.
		DrawingSupport.drawImage(panel,g2d,rootTransform,x,y,theta,scaleFactor,width,height,opacity,presentable,icon,path);
	}

	/**
	 * Draws a line specified by line start and end points.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the line
	 * @param rootTransform the current presentation root affine transformation
	 * @param x1 the x coordinate of the first point of the line
	 *     to be drawn relative to the 2D transformation
	 * @param y1 the y coordinate of the first point of the line
	 *     to be drawn relative to the 2D transformation
	 * @param x2 the x coordinate of the second point of the line
	 *     to be drawn relative to the 2D transformation
	 * @param y2 the y coordinate of the second point of the line
	 *     to be drawn relative to the 2D transformation
	 * @param theta the rotation angle of the line
	 * @param color the color used to draw the line
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param opacity the transparency level of the line
	 * @param lineWidthPixels the width of the line in pixels
	 * @param lineStyle the style of the line
	 */
	public static void drawLine(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x1, double y1, double x2, double y2, double theta, Color color,
			double scaleFactor, double opacity, double lineWidthPixels, int lineStyle) {
		DrawingSupport.drawLine(g2d,rootTransform,x1,y1,x2,y2,theta,color,scaleFactor,opacity,lineWidthPixels,lineStyle);
	}

	/**
	 * Draws an ellipse.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the oval
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param width the width of the oval to be drawn
	 * @param height the height of the oval to be drawn
	 * @param fillColor the color used to fill the shape
	 * @param drawColor the color used to draw the shape outline
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param opacity the transparency level of the shape
	 * @param lineWidthPixels the width of the outline in pixels
	 * @param lineStyle the style of the outline
	 */
	public static void drawOval(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, double theta,
			double width, double height, Color fillColor, Color drawColor,
			double scaleFactor, double opacity, double lineWidthPixels, int lineStyle)
	{
		DrawingSupport.drawOval(g2d,rootTransform,x,y,theta,width,height,fillColor,drawColor,scaleFactor,opacity,lineWidthPixels,lineStyle);
	}

	/**
	 * Draws a point specified by coordinate pair.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the point
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate of the point
	 *      to be drawn relative to the 2D transformation
	 * @param y the y coordinate of the point
	 *      to be drawn relative to the 2D transformation
	 * @param color the color used to draw the point
	 */
	public static void drawPixel(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, Color color) {
		// A pixel takes only a position and a color. There are no width, opacity or scale
		// arguments.
		DrawingSupport.drawPixel(g2d,rootTransform,x,y,color);
	}

	/**
	 * Draws a polyline.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the polyline
	 * @param rootTransform the current presentation root affine transformation
	 * @param offsetX the reference offset along the x-axis
	 * @param offsetY the reference offset along the y-axis
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param fillColor the color used to fill the polyline
	 * @param drawColor the color used to draw the polyline
	 * @param nPoints the number of points in the polyline
	 * @param xPoints x coordinates of polyline segments
	 * @param yPoints y coordinates of polyline segments
	 * @param isClosed if <code>true</code>, a segment connecting the last point with the first point is added.
	 * @param lineWidthPixels the width of the polyline in pixels
	 * @param lineStyle the style of the polyline
	 */
	public static void drawPolyLine(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double offsetX, double offsetY, double x, double y,
			double theta, Color fillColor, Color drawColor, int nPoints, double[] xPoints, double[] yPoints, boolean isClosed,
			double lineWidthPixels, int lineStyle) {
		// The offsets come before x and y here, the reverse of drawCurve. All of them are doubles,
		// so mixing up the two orders compiles silently.
		DrawingSupport.drawPolyLine(g2d,rootTransform,offsetX,offsetY,x,y,theta,fillColor,drawColor,nPoints,xPoints,yPoints,isClosed,lineWidthPixels,lineStyle);
	}

	/**
	 * Draws a rectangle.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the rectangle
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param width the width of the rectangle to be drawn
	 * @param height the height of the rectangle to be drawn
	 * @param fillColor the color used to fill the shape
	 * @param drawColor the color used to draw the shape outline
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param opacity the transparency level of the shape
	 * @param lineWidthPixels the width of the outline in pixels
	 * @param lineStyle the style of the outline
	 */
	public static void drawRectangle(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, double theta,
			double width, double height, Color fillColor, Color drawColor,
			double scaleFactor, double opacity, double lineWidthPixels, int lineStyle)
	{
		DrawingSupport.drawRectangle(g2d,rootTransform,x,y,theta,width,height,fillColor,drawColor,scaleFactor,opacity,lineWidthPixels,lineStyle);
	}

	/**
	 * Draws a rounded rectangle.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the rounded rectangle
	 * @param rootTransform the current presentation root affine transformation
	 * @param x the x coordinate relative to the 2D transformation
	 * @param y the y coordinate relative to the 2D transformation
	 * @param theta the rotation angle of the shape
	 * @param width the width of the rectangle to be drawn
	 * @param height the height of the rectangle to be drawn
	 * @param fillColor the color used to fill the shape
	 * @param drawColor the color used to draw the shape outline
	 * @param scaleFactor the ratio between pixel size and presentation units
	 * @param opacity the transparency level of the shape
	 * @param lineWidthPixels the width of the outline in pixels
	 * @param radius the corner radius of a rounded rectangle
	 * @param lineStyle the style of the outline
	 */
	public static void drawRoundedRectangle(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double x, double y, double theta,
			double width, double height, Color fillColor, Color drawColor,
			double scaleFactor, double opacity, double lineWidthPixels, double radius, int lineStyle)
	{
		// radius sits between lineWidthPixels and lineStyle. It is the same corner radius that
		// roundedRectangleContains takes after width and height.
		DrawingSupport.drawRoundedRectangle(g2d,rootTransform,x,y,theta,width,height,fillColor,drawColor,scaleFactor,opacity,lineWidthPixels,radius,lineStyle);
	}

	/**
	 * Draws a text string.
	 *
	 * @param panel the presentation panel
	 * @param g2d the graphics object used for drawing the text
	 * @param rootTransform the current presentation root affine transformation
	 * @param pX the x coordinate of the text relative to the 2D transformation
	 * @param pY the y coordinate of the text relative to the 2D transformation
	 * @param theta the rotation angle of the text string
	 * @param width the width of the text label rectangle
	 * @param height the height of the text label rectangle
	 * @param fontColor the color of the text
	 * @param text the text string to be drawn
	 * @param font the font of the text
	 * @param alignment the alignment of the text
	 */
	public static void drawText(Panel panel, Graphics2D g2d, AffineTransform rootTransform, double pX, double pY,
			double theta, double width, double height, Color fontColor,
			String text, Font font, int alignment)
	{
		// When hit-testing this label, pass the same text, font and alignment to textContains.
		// The text keeps its size and is cut to its label rectangle, which is aligned as the text
		// is and has its top on the top of the first line.
		Graphics2D g = (Graphics2D) g2d.create();
		try {
			AffineTransform label = new AffineTransform(rootTransform);
			label.translate(pX, pY);
			label.rotate(theta);
			g.setTransform(label);
			g.clip(new Rectangle2D.Double(alignment == SwingConstants.CENTER ? -width / 2 : alignment == SwingConstants.RIGHT ? -width : 0,
					-font.getLineMetrics(text, PresentationStyle.fontRenderContext.get()).getAscent(), width, height));
			DrawingSupport.drawText(g,rootTransform,pX,pY,theta,1,1,fontColor,text,font,alignment);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Tests if the specified coordinates are inside the boundary of the ellipse.
	 * @param relX the x coordinate relative to the size of the element bounding rectangle
	 * @param relY the y coordinate relative to the size of the element bounding rectangle
	 * @param width the width of the ellipse bounding rectangle
	 * @param height the height of the ellipse bounding rectangle
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the ellipse;
	 * <code>false</code> otherwise.
	 */
	public static boolean ovalContains(double relX, double relY, double width, double height){
		// Coordinates are taken relative to the element's bounding rectangle, not in panel
		// coordinates.
		return DrawingSupport.ovalContains(relX,relY,width,height);
	}

	/**
	 * Tests if the specified coordinates are inside the boundary
	 * of a polyline specified by <code>xPoints</code> and <code>yPoints</code>.
	 *
	 * @param pX - X coordinate to be tested.
	 * @param pY - Y coordinate to be tested.
	 * @param nPoints the total number of points in the specified polyline.
	 * @param xPoints the array of x coordinates of the points specifying the polyline.
	 * @param yPoints the array of y coordinates of the points specifying the polyline.
	 *
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the polyline;
	 * <code>false</code> otherwise.
	 */
	public static boolean polyLineContains(double pX, double pY, int nPoints, double xPoints[], double yPoints[]) {
		// As in curveContains, nPoints is not checked against the array lengths here.
		return DrawingSupport.polyLineContains(pX,pY,nPoints,xPoints,yPoints);
	}

	/**
	 * Tests if the specified coordinates are inside the boundary of the rectangle.
	 * @param relX the x coordinate relative to the size of the element bounding rectangle
	 * @param relY the y coordinate relative to the size of the element bounding rectangle
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the rectangle;
	 * <code>false</code> otherwise.
	 */
	public static boolean rectangleContains(double relX, double relY, double width, double height){
		return DrawingSupport.rectangleContains(relX,relY,width,height);
	}

	/**
	 * Tests if the specified coordinates are inside the boundary of the rounded rectangle.
	 * @param relX the x coordinate relative to the size of the element bounding rectangle
	 * @param relY the y coordinate relative to the size of the element bounding rectangle
	 * @return <code>true</code> if the specified coordinates are inside the boundary of the rounded rectangle;
	 * <code>false</code> otherwise.
	 */
	public static boolean roundedRectangleContains(double relX, double relY, double width, double height, double cornerRadius){
		return DrawingSupport.roundedRectangleContains(relX,relY,width,height,cornerRadius);
	}

	/**
	 * Tests if the specified coordinates are inside the bounding rectangle
	 * of a text string drawn with the specified font.
	 * @param relX the x coordinate relative to the size of the element bounding rectangle
	 * @param relY the y coordinate relative to the size of the element bounding rectangle
	 * @return <code>true</code> if the specified coordinates are inside the bounding rectangle of the text object;
	 * <code>false</code> otherwise.
	 */
	public static boolean textContains(double relX, double relY, String text, Font font, int alignment){
		// There are no width or height arguments. The tested bounds come from the text measured
		// with the given font.
		return DrawingSupport.textContains(relX,relY,text,font,alignment);
	}
	// affine transformation

	/**
	 * Returns X coordinate of the point <code>(pX, pY)</code> being transformed
	 * using the affine transformation matrix represented by the specified
	 * arguments.
	 *
	 * @param pX the source x coordinate
	 * @param pY the source y coordinate
	 * @param sinA the sine of the rotation angle
	 * @param cosA the cosine of the rotation angle
	 * @param scaleFactor the presentation unit scale factor
	 * @param offsetX the reference X offset
	 * @return the X coordinate of the translated point
	 */
	public static double transformX(double pX, double pY, double sinA, double cosA, double scaleFactor, double offsetX) {
		// The sine and cosine are passed precomputed, so one angle's values can be reused across
		// many points and by transformY. The two values must belong to the same angle.
		return DrawingSupport.transformX(pX,pY,sinA,cosA,scaleFactor,offsetX);
	}

	/**
	 * Returns Y coordinate of the point <code>(pX, pY)</code> being transformed
	 * using the affine transformation matrix represented by the specified
	 * arguments.
	 *
	 * @param pX the source x coordinate
	 * @param pY the source y coordinate
	 * @param sinA the sine of the rotation angle
	 * @param cosA the cosine of the rotation angle
	 * @param scaleFactor the presentation unit scale factor
	 * @param offsetY the reference Y offset
	 * @return the Y coordinate of the translated point
	 */
	public static double transformY(double pX, double pY, double sinA, double cosA, double scaleFactor, double offsetY) {
		// Call this with the same sinA, cosA and scaleFactor used for transformX. Otherwise the
		// two coordinates come from different transforms.
		return DrawingSupport.transformY(pX,pY,sinA,cosA,scaleFactor,offsetY);
	}
}
