/*
 * A mutable holder for one resolved text style, filled by UiBlock; headers leave margin null.
 */
package co.elsavia.core.ui.widget;

public class TextStyle {

    public static final String TAG = TextStyle.class.getSimpleName();

    public String type;

    public String font;

    public Float size;

    public Integer lineHeight;

    public String align;

    public int color;

    public BoxModelDimens margin;
}
