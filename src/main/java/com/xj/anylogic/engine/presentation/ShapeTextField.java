/*
 * Wraps a Swing JTextField as a presentation control that holds text, a double or an int, with
 * numeric values kept inside a min/max range. Text from code goes through parseText and applyText;
 * text typed by the user is checked by queueAction when focus is lost or Enter is pressed. Input
 * that parses but is out of range or oddly written is rewritten in place. Input that does not
 * parse is replaced by the last accepted text. The silent flag, set around programmatic changes,
 * stops those changes from triggering queueAction. runAction copies the field text into value
 * before the parent class runs its action.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 此类使表现系统具备文本字段。用户可在其中输入数据并存储到关联的变量中。
 */
public class ShapeTextField extends ShapeControl implements FocusListener, KeyListener {
    private static final long serialVersionUID = 8846118861755981113L;

    /**
     * 此文本字段中包含的值
     */
    public String value;

    /**
     * Swing 文本字段实例
     */
    private JTextField textField = new JTextField();

    /**
     * 控制类型：0 为 double，1 为 int，2 为字符串
     */
    private final int type;

    /**
     * 上一次解析过的文本
     */
    private String lastParsedString = "";

    /**
     * 当前的最小值（仅适用于数字类型控制）
     */
    private double minValue = Double.NaN;

    /**
     * 当前的最大值（仅适用于数字类型控制）
     */
    private double maxValue = Double.NaN;

    /**
     * 构造函数。创建指定描述的文本字段。
     *
     * @param presentable   此文本字段将支持的引擎
     * @param clickable     文本字段是否可以被点击
     * @param x             表现面板中的 X 坐标
     * @param y             表现面板中的 Y 坐标
     * @param width         文本字段组件的宽度
     * @param height        文本字段组件的高度
     * @param bgColor       此文本字段的默认背景颜色
     * @param fgColor       此文本字段的默认文本颜色
     * @param font          此文本字段的字体
     */
    public ShapeTextField(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color bgColor, Color fgColor, Font font) {
        // A field built without a type accepts any string, and its NaN bounds are never used,
        // because the range code runs only for numeric types.
        this(presentable, clickable, x, y, width, height, bgColor, fgColor, font, TYPE_STRING, Double.NaN, Double.NaN);
    }

    /**
     * 构造函数。创建指定描述的文本字段。
     *
     * @param presentable   此文本字段将支持的引擎
     * @param clickable     文本字段是否可以被点击
     * @param x             表现面板中的 X 坐标
     * @param y             表现面板中的 Y 坐标
     * @param width         文本字段组件的宽度
     * @param height        文本字段组件的高度
     * @param bgColor       此文本字段的默认背景颜色
     * @param fgColor       此文本字段的默认文本颜色
     * @param font          此文本字段的字体
     * @param type          控制类型，以控制文本字段可接受的数据
     * @param minValue      最小值（当 type 为 TYPE_DOUBLE 或 TYPE_INT 时）
     * @param maxValue      最大值（当 type 为 TYPE_DOUBLE 或 TYPE_INT 时）
     */
    public ShapeTextField(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color bgColor, Color fgColor, Font font, int type, double minValue, double maxValue) {
        super(presentable, clickable, x, y, width, height);

        // This must run before applyBackground and applyForeground. It captures the Swing
        // look-and-feel colours of an untouched field, not the colours passed in.
        initDefaultColors(true);

        // The type is final and must be checked here. Any value other than the three supported
        // constants fails at construction with IllegalArgumentException.
        this.type = checkValueType(type);

        applyBackground(textField, bgColor);
        applyForeground(textField, fgColor);

        textField.setFont(font);
        textField.setHorizontalAlignment(SwingConstants.RIGHT);

        // The text is set to "0" before setRange because setRange reads the current text through
        // getDoubleValue, which would throw a NumberFormatException on an empty field.
        if (type == TYPE_DOUBLE || type == TYPE_INT) {
            textField.setText("0");
            setRange(minValue, maxValue);
        }

        // The listeners are added last, so user edits are validated only after setup is finished.
        // Losing focus and pressing Enter both lead to queueAction.
        textField.addFocusListener(this);
        textField.addKeyListener(this);
    }

    /**
     * 检查文本字段的控制类型，仅允许指定的类型。
     *
     * @param type  与 ShapeControl.TYPE_* 常量对应的类型
     */
    private static int checkValueType(int type) {
        if (type == TYPE_STRING || type == TYPE_DOUBLE || type == TYPE_INT) {
            return type;
        } else {
            throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, type, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
        }
    }

    /**
     * 当文本字段中的值更新时调用此方法
     */
    @Override
    public void action() {
        // Passes the text that runAction copied into value, tagged with this control's id and
        // index.
        presentable.executeShapeControlAction(id, index, value);
    }

    /**
     * 返回文本字段
     */
    @Override
    public JComponent getJComponent() {
        return textField;
    }

    /**
     * 设置背景颜色
     *
     * @param color 背景颜色
     */
    public void setBackgroundColor(Color color) {
        // CONTROL_DEFAULT is matched by reference and replaced with the colour captured from a
        // plain JTextField. This restores the look-and-feel background.
        if (color == UtilitiesColor.CONTROL_DEFAULT) {
            assert defaultBackground != null : "An internal error occurred when trying to obtain default background color";
            color = defaultBackground;
        }

        if (color != null) {
            // A colour with alpha 0 makes the field non-opaque so whatever is behind it shows
            // through. The opacity is only changed when it actually differs.
            if (textField.isOpaque() != (color.getAlpha() > 0)) {
                textField.setOpaque(color.getAlpha() > 0);
            }
            textField.setBackground(color);
        } else {
            assert false : "Background color of control cannot be null";
        }
    }

    /**
     * 设置文本颜色
     *
     * @param color 文本颜色
     */
    public void setTextColor(Color color) {
        // Only CONTROL_DEFAULT is replaced; any other colour, including null, goes straight to the
        // Swing field.
        if (color == UtilitiesColor.CONTROL_DEFAULT) {
            assert defaultForeground != null : "An internal error occurred when trying to obtain default text color";
            color = defaultForeground;
        }

        textField.setForeground(color);
    }

    /**
     * 设置控件的默认值
     */
    @Override
    public void setValueToDefault() {
        // The default string goes through setText(String), so a numeric default is parsed and
        // limited to the range. A default that fails to parse is dropped and the text stays
        // unchanged.
        setText(presentable.getShapeControlDefaultValueString(id, index));
    }

    /**
     * 设置文本字段的文本
     *
     * @param text 要显示的新文本
     */
    public void setText(String text) {
        setText(text, false);
    }

    /**
     * 设置文本字段的文本
     *
     * @param text     要显示的新文本
     * @param validate 是否需要验证
     */
    public void setText(String text, boolean validate) {
        // Text that does not fit the type is ignored without any error, and the field keeps its
        // current text. Only parseable text, possibly rewritten, is shown.
        try {
            String parsedText = parseText(text);
            applyText(parsedText, validate);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * 设置文本字段的文本
     *
     * @param value 要显示的新值
     * @see #setText(double, boolean)
     */
    public void setText(double value) {
        setText(value, false);
    }

    /**
     * 设置文本字段的文本
     *
     * @param value    要显示的新值
     * @param validate 是否需要验证
     */
    public void setText(double value, boolean validate) {
        double clampedValue = value;

        // Example: an int field with range [1, 10] given 12.6 rounds to 13, is limited to 10 and
        // is shown as "10".
        if (type == TYPE_INT) {
            clampedValue = Math.round(clampedValue);
        }

        clampedValue = Utilities.limit(minValue, clampedValue, maxValue);
        applyText(formatNumber(clampedValue), validate);
    }

    /**
     * 根据文本字段类型格式化数字
     *
     * @param number 要格式化的数字
     * @return 格式化后的数字字符串
     */
    private String formatNumber(double number) {
        // An int field casts to int, so 7.0 becomes "7". A double field uses Java's double
        // formatting, so 7 becomes "7.0".
        return (type == TYPE_INT ? String.valueOf((int)number) : String.valueOf(number));
    }

    /**
     * 应用指定的文本到文本字段
     *
     * @param text     要显示的新文本
     * @param validate 是否需要验证
     */
    private void applyText(String text, boolean validate) {
        // The flags are set around setText so that the queueAction call below runs only when
        // validate is true. The shown text is also recorded as the last accepted text, which
        // queueAction falls back to.
        silent = !validate;
        updatingValue = true;

        textField.setText(text);
        lastParsedString = text;
        queueAction();

        // The flags are reset so that later user edits, checked on focus loss or Enter, are no
        // longer silenced.
        updatingValue = false;
        silent = false;
    }

    /**
     * 将给定值限制在范围内
     *
     * @param value 要限制的值
     * @return 限制后的值
     */
    private double clampToRange(double value) {
        if (type == TYPE_INT) {
            value = Math.round(value);
        }

        return Utilities.limit(minValue, value, maxValue);
    }

    /**
     * 解析文本并返回经过验证和变更后应显示的内容。
     *
     * @param string
     *            要解析的文本
     * @return 指定文本应如何展示；对于数字类型为限制到范围内后的值。
     *
     * @throws NumberFormatException
     *             如果给定字符串不兼容当前数据类型。
     */
    private String parseText(String string) {
        // A null string is an error for numeric types but becomes empty text for string fields.
        if (string == null) {
            switch (type) {
                case TYPE_DOUBLE :
                case TYPE_INT :
                    throw new NumberFormatException("null");

                case TYPE_STRING :
                default :
                    return "";
            }
        }

        String newString = string;
        double value;

        // String fields match no case, so their text is returned unchanged and untrimmed.
        switch (type) {
            case TYPE_DOUBLE :
                newString = string.trim();

                try {
                    // 首先直接解析
                    value = Double.parseDouble(newString);
                } catch (NumberFormatException e) {
                    try {
                        // 接着将逗号 (,) 替换为点号 (.) 后再解析
                        newString = newString.replace(',', '.');
                        value = Double.parseDouble(newString);
                    } catch (NumberFormatException e1) {
                        // 抛出第一次尝试的异常
                        throw e;
                    }
                }

                // A value inside the range keeps the trimmed text as the user wrote it. Example:
                // with range [0, 2], " 2,5 " fails to parse, is read as 2.5 after the comma is
                // replaced, and is shown as "2.0".
                if (value < minValue) {
                    newString = formatNumber(minValue);
                } else if (value > maxValue) {
                    newString = formatNumber(maxValue);
                }

                break;

            case TYPE_INT :
                newString = string.trim();

                try {
                    // 首先尝试作为 int 值
                    value = Integer.parseInt(newString);
                } catch (NumberFormatException e) {
                    try {
                        // 尝试作为 double 值并四舍五入
                        value = Math.round(Double.parseDouble(newString));
                    } catch (NumberFormatException e1) {
                        try {
                            // 尝试使用逗号 (,) 作为小数分隔符
                            value = Math.round(Double.parseDouble(newString.replace(',', '.')));
                        } catch (NumberFormatException e2) {
                            // 抛出第一次尝试的异常
                            throw e;
                        }
                    }

                    // The text is rewritten only when plain integer parsing failed. Example: "3,7"
                    // fails as an int and as a double, then parses as 3.7, rounds to 4 and is
                    // shown as "4".
                    newString = formatNumber(value);
                }

                // NaN bounds make both comparisons false, so no limit applies until a range is
                // set.
                if (value < minValue) {
                    newString = formatNumber(minValue);
                } else if (value > maxValue) {
                    newString = formatNumber(maxValue);
                }

                break;
        }

        return newString;
    }

    /**
     * 获取文本字段中的文本
     *
     * @return 本字段中的文本
     */
    public String getText() {
        return textField.getText();
    }

    /**
     * 获取文本字段中的整数值
     *
     * @return 本字段中的整数值
     */
    public int getIntValue() {
        if (type == TYPE_INT) {
            // This parses the visible text, which queueAction and the setters keep in valid int
            // form.
            return Integer.parseInt(getText());
        } else {
            throw new UnsupportedOperationException(String.format(Messages.WRONG_VALUE_TYPE, getName(), "int"));
        }
    }

    /**
     * 获取文本字段中的双精度值
     *
     * @return 文本字段中的双精度值
     */
    public double getDoubleValue() {
        requireNumeric();
        // This also works for int fields, because integer text parses as a double.
        return Double.parseDouble(getText());
    }

    /**
     * 设置可接受的值范围
     *
     * @param minValue 最小值
     * @param maxValue 最大值
     */
    public void setRange(double minValue, double maxValue) {
        setRange(minValue, maxValue, false);
    }

    /**
     * 设置可接受的值范围
     *
     * @param minValue 最小值
     * @param maxValue 最大值
     * @param validate 是否需要验证
     */
    public void setRange(double minValue, double maxValue, boolean validate) {
        requireNumeric();
        double newMin = minValue;
        double newMax = maxValue;

        // Int bounds are moved inward to whole numbers within int limits. Example: (0.5, 10.7)
        // becomes (1, 10).
        if (type == TYPE_INT) {
            newMin = Math.max(Integer.MIN_VALUE, Math.ceil(newMin));
            newMax = Math.min(Integer.MAX_VALUE, Math.floor(newMax));
        }

        double defaultMax = 100;
        // A range of exactly 0..0 is read as 0..100.
        if (newMin == 0 && newMax == 0) {
            newMax = defaultMax;
        }

        // An empty or inverted range, after int rounding, is rejected with a RuntimeException.
        if (newMin >= newMax) {
            throw new RuntimeException(String.format(Messages.invalidRangeFormat, newMin, newMax));
        }

        // Because of this early return, calling update() repeatedly with unchanged bounds costs
        // almost nothing.
        if (newMin == this.minValue && newMax == this.maxValue) {
            return;
        }

        this.minValue = newMin;
        this.maxValue = newMax;
        silent = !validate;
        updatingValue = true;
        // The current value is re-read against the new bounds. An out-of-range value is replaced
        // by the nearer bound; for example, "150" with range [0, 100] becomes "100" (int) or
        // "100.0" (double).
        double value = getDoubleValue();

        if (value < newMin) {
            setText(newMin);
        } else if (value > newMax) {
            setText(newMax);
        }

        updatingValue = false;
        silent = false;
    }

    /**
     * 如果此控件不是数值类型，则抛出异常
     */
    private void requireNumeric() {
        if (type != TYPE_DOUBLE && type != TYPE_INT) {
            throw new UnsupportedOperationException(String.format(Messages.WRONG_VALUE_TYPE, getName(), "numeric (double, int)"));
        }
    }

    /**
     * 获取允许的最小值（仅适用于数字类型）
     *
     * @return 允许的最小值
     */
    public double getMin() {
        requireNumeric();
        return minValue;
    }

    /**
     * 获取允许的最大值（仅适用于数字类型）
     *
     * @return 允许的最大值
     */
    public double getMax() {
        requireNumeric();
        return maxValue;
    }

    /**
     * 内部构造函数
     */
    ShapeTextField(Presentable presentable, int id, int index) {
        super(presentable, id, index);

        initDefaultColors(true);

        // In this constructor the type, colours, font and range all come from the presentable,
        // keyed by id and index.
        type = checkValueType(presentable.getShapeControlValueType(id, index));

        applyBackground(textField, presentable.getShapeFillColor(id, index));
        applyForeground(textField, presentable.getShapeLineColor(id, index));

        textField.setFont(presentable.getShapeFont(id, index));
        textField.setHorizontalAlignment(SwingConstants.RIGHT);

        if (type == TYPE_INT || type == TYPE_DOUBLE) {
            textField.setText("0");
            setRange(presentable.getShapeControlMinimum(id, index), presentable.getShapeControlMaximum(id, index));
        }

        // The default value is applied after the range, so a numeric default is limited to the
        // model's bounds.
        setValueToDefault();

        textField.addFocusListener(this);
        textField.addKeyListener(this);
    }

    /**
     * 记录当前文本作为值，再交由父类处理
     */
    @Override
    final void runAction() {
        // value is refreshed from the field text just before the parent runs, so action() reports
        // what is currently shown.
        value = getText();
        super.runAction();
    }

    /**
     * 如果范围在运行时改变，则更新范围
     */
    @Override
    public void update() {
        // The model's bounds are read again on each update. A bound that becomes inverted throws
        // from setRange.
        if (type == TYPE_DOUBLE || type == TYPE_INT) {
            setRange(presentable.getShapeControlMinimum(id, index), presentable.getShapeControlMaximum(id, index), false);
        }
    }
    
    /**
     * 初始化默认颜色
     */
    private void initDefaultColors(boolean defaultConstructor) {
        // The defaults are static and captured only once, from the first field that runs this
        // code.
        if (defaultBackground == null && defaultForeground == null) {
            JTextField textFieldInstance = (defaultConstructor ? textField : new JTextField());
            defaultBackground = textFieldInstance.getBackground();
            defaultForeground = textFieldInstance.getForeground();            
        }
    }

    /**
     * 文本字段的默认背景颜色
     */
    private static Color defaultBackground = null;

    /**
     * 文本字段的默认文本颜色
     */
    private static Color defaultForeground = null;

    /**
     * 支持反序列化
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Static fields are not part of the serialized form, so in a fresh JVM they are null. They
        // are rebuilt from a new JTextField instead of this object's field.
        in.defaultReadObject();

        // 重新初始化默认颜色
        initDefaultColors(false);
    }

    /**
     * 验证当前文本字段中的文本内容
     */
    @Override
    final void queueAction() {
        // The flag set by applyText and setRange stops validation from running again during
        // programmatic text changes.
        if (silent) {
            return;
        }

        String text = getText();
        try {
            String parsedText = parseText(text);

            // Parseable text that needs rewriting, such as "3,7" in an int field becoming "4", is
            // written back without validation. The rewritten text then becomes the last accepted
            // text.
            if (!parsedText.equals(text)) {
                applyText(parsedText, false);
            } else {
                lastParsedString = text;
            }

            super.queueAction();
        } catch (NumberFormatException ex) {
            // Text that does not parse falls back to the last accepted text, and the parent's
            // queueAction is not called.
            setText(lastParsedString, false);
        }
    }

    public void focusGained(FocusEvent fe) {
    }

    /**
     * 文本字段失去焦点时触发
     */
    public void focusLost(FocusEvent fe) {
        // Leaving the field validates and commits whatever the user typed.
        queueAction();
    }

    /**
     * 按键按下时触发
     */
    public void keyPressed(KeyEvent ke) {
        // Enter commits the text without leaving the field. Other keys are ignored, so typing
        // alone never triggers validation.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            queueAction();
        }
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
    }
}
