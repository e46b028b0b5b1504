package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.DrawingSupport;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * 文本形状
 */
public class ShapeText extends Shape {
    private static final long serialVersionUID = 7806862782437521330L;

    /**
     * 文本的颜色
     */
    private Color color = UtilitiesColor.BLACK;

    /**
     * 文本内容
     */
    private String text = Messages.defaultText;

    /**
     * 字体
     */
    private Font font = PresentationStyle.getDefaultFont();

    /**
     * 文本对齐方式
     */
    private int alignment = 0;

    /**
     * 构造函数
     */
    public ShapeText() {
        super();
    }

    /**
     * 构造函数
     * @param clickable  是否可点击
     * @param x          文本形状的 X 坐标
     * @param y          文本形状的 Y 坐标
     * @param rotation   旋转角度
     * @param color      文本的颜色
     * @param text       文本内容
     * @param font       字体
     * @param alignment  文本对齐方式
     */
    public ShapeText(boolean clickable, double x, double y, double rotation, Color color, String text, Font font, int alignment) {
        this.clickable = clickable;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.color = color;
        this.text = text;
        this.font = font;
        this.alignment = alignment;
    }

    /**
     * 设置文本的颜色
     * @param color  文本的颜色
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * 获取文本的颜色
     * @return 文本的颜色
     */
    public Color getColor() {
        return color;
    }

    /**
     * 设置文本内容
     * @param object  要显示为文本的对象
     */
    public void setText(Object object) {
        // Any object is accepted and turned into a string here, so the field holds text, not the
        // object.
        this.text = ErrorReporter.formatValue(object);
    }

    /**
     * 获取文本内容
     * @return 文本内容
     */
    public String getText() {
        return text;
    }

    /**
     * 设置字体
     * @param font  字体
     */
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * 获取字体
     * @return 字体
     */
    public Font getFont() {
        return font;
    }

    /**
     * 设置文本对齐方式
     * @param alignment  文本对齐方式
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * 获取文本对齐方式
     * @return 文本对齐方式
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * 点击事件处理
     * @param x  X 坐标
     * @param y  Y 坐标
     * @param interactiveMode  是否为交互模式
     * @return 如果事件被处理则返回 true，否则返回 false
     */
    @Override
    public boolean onClickAt(double x, double y, boolean interactiveMode) {
        if (!canHandleClick(interactiveMode)) {
            return false;
        }

        double hitX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        // The click point is mapped into the text's local frame, undoing position, rotation and
        // scale, so the hit test and onClick both work in unrotated, unscaled text coordinates.
        double hitY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);

        // Only a hit on the text area reaches onClick; a miss returns false so the click can go to
        // other shapes.
        if (DrawingSupport.textContains(hitX, hitY, text, font, alignment)) {
            return onClick(hitX, hitY);
        } else {
            return false;
        }
    }

    /**
     * 判断点是否在形状内
     * @param x  X 坐标
     * @param y  Y 坐标
     * @return 如果点在形状内则返回 true，否则返回 false
     */
    @Override
    public boolean contains(double x, double y) {
        // Same mapping as onClickAt, but with no canHandleClick check, so this answers purely
        // geometrically whatever the click mode.
        double hitX = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double hitY = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);

        return DrawingSupport.textContains(hitX, hitY, text, font, alignment);
    }

    /**
     * 绘制图形
     * @param panel 参与绘图的表现面板
     * @param g     图形上下文
     * @param trans 坐标变换
     * @param mode  绘图模式
     */
    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform trans, boolean mode) {
        if (isRenderable(mode)) {
            DrawingSupport.drawText(g, trans, x, y, rotation, scaleX, scaleY, color, text, font, alignment);
        }
    }

    /**
     * 克隆文本形状
     * @return 克隆的文本形状
     */
    @Override
    public final ShapeText clone() {
        // Final, so subclasses cannot change the copy; it relies on Shape.clone for the field
        // copy.
        return (ShapeText)super.clone();
    }
}
