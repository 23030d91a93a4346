/*
 * Wraps one RVBlock and turns its raw styling values into UI objects built with an Android
 * Context. Four-number lists become BoxModelDimens, colors go through UiUtils.getARGBColor, and
 * line heights go through UiUtils.convertDpToPx. Every text getter builds a fresh TextStyle on
 * each call, so nothing is cached and results reflect whichever block setRvBlock last installed.
 */
package co.elsavia.core.ui.model;

import android.content.Context;

import co.elsavia.core.model.RVBlock;
import co.elsavia.core.ui.UiUtils;
import co.elsavia.core.ui.widget.Border;
import co.elsavia.core.ui.widget.BoxModelDimens;
import co.elsavia.core.ui.widget.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class UiBlock {

    /**
     * Every getter reads this block without a null check, so it must be non-null before any getter
     * is called.
     */
    private RVBlock rvBlock;

    public UiBlock(RVBlock block) {
        this.rvBlock = block;
    }

    public RVBlock getRvBlock() {
        return rvBlock;
    }

    public void setRvBlock(RVBlock rvBlock) {
        this.rvBlock = rvBlock;
    }

    /**
     * The padding list must hold at least four entries, passed in index order 0 to 3; a shorter
     * list makes List.get throw IndexOutOfBoundsException.
     */
    public BoxModelDimens getPadding(Context context) {
        final List<Integer> padding = rvBlock.getPadding();
        return new BoxModelDimens(context, padding.get(0), padding.get(1),
                padding.get(2), padding.get(3));
    }

    public TextStyle getH1TextStyle(Context context) {
        final TextStyle style = new TextStyle();
        style.type = "h1";
        style.font = rvBlock.getH1Font();
        style.size = rvBlock.getH1FontSize();
        // intValue drops any fraction before conversion, so a line height of 18.7 becomes 18 if
        // the getter returns a Float or Double; a null line height throws NullPointerException.
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getH1LineHeight().intValue());
        style.align = rvBlock.getH1TextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getH1Color());
        final List<Integer> margin = rvBlock.getH1Margin();
        // As with padding, the margin list needs four entries, passed to BoxModelDimens in list
        // order.
        style.margin = new BoxModelDimens(context, margin.get(0), margin.get(1), margin.get(2), margin.get(3));
        return style;
    }

    public TextStyle getH2TextStyle(Context context) {
        final TextStyle style = new TextStyle();
        style.type = "h2";
        style.font = rvBlock.getH2Font();
        style.size = rvBlock.getH2FontSize();
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getH2LineHeight().intValue());
        style.align = rvBlock.getH2TextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getH2Color());
        final List<Integer> margin = rvBlock.getH2Margin();
        style.margin = new BoxModelDimens(context, margin.get(0), margin.get(1), margin.get(2), margin.get(3));
        return style;
    }

    public TextStyle getPTextStyle(Context context) {
        final TextStyle style = new TextStyle();
        style.type = "p";
        style.font = rvBlock.getPFont();
        style.size = rvBlock.getPFontSize();
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getPLineHeight().intValue());
        style.align = rvBlock.getPTextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getPColor());
        final List<Integer> margin = rvBlock.getPMargin();
        style.margin = new BoxModelDimens(context, margin.get(0), margin.get(1), margin.get(2), margin.get(3));
        return style;
    }

    /**
     * The order is fixed as h1, h2, p, so callers can read the result by index 0, 1 and 2.
     */
    public List<TextStyle> getTextBlockStyles(Context context) {
        List<TextStyle> textStyles = new ArrayList<>();
        textStyles.add(getH1TextStyle(context));
        textStyles.add(getH2TextStyle(context));
        textStyles.add(getPTextStyle(context));
        return textStyles;
    }

    public TextStyle getLabelTextStyle(Context context) {
        final TextStyle style = new TextStyle();
        // The label, header and Plu styles all use the type div, so the type alone does not tell
        // them apart.
        style.type = "div";
        style.font = rvBlock.getLabelFont();
        style.size = rvBlock.getLabelFontSize();
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getLabelLineHeight().intValue());
        style.align = rvBlock.getLabelTextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getLabelFontColor());
        final List<Integer> margin = rvBlock.getLabelMargin();
        style.margin = new BoxModelDimens(context, margin.get(0), margin.get(1), margin.get(2), margin.get(3));
        return style;
    }

    /**
     * All four border widths share one color, and the width list needs four entries like the
     * margin lists.
     */
    public Border getBorder(Context context) {
        final List<Integer> borderWidth = rvBlock.getBorderWidth();
        BoxModelDimens borderBoxModel = new BoxModelDimens(context, borderWidth.get(0), borderWidth.get(1),
                borderWidth.get(2), borderWidth.get(3));
        return new Border(borderBoxModel, UiUtils.getARGBColor(rvBlock.getBorderColor()));
    }

    /**
     * Unlike the other text styles, this one sets no margin, so the returned margin stays null and
     * callers must handle that.
     */
    public TextStyle getHeaderTextStyle(Context context) {
        final TextStyle style = new TextStyle();
        style.type = "div";
        style.font = rvBlock.getHeaderFont();
        style.size = rvBlock.getHeaderFontSize();
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getHeaderLineHeight().intValue());
        style.align = rvBlock.getHeaderTextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getHeaderFontColor());
        return style;
    }

    public TextStyle getPluTextStyle(Context context) {
        final TextStyle style = new TextStyle();
        style.type = "div";
        style.font = rvBlock.getPluFont();
        style.size = rvBlock.getPluFontSize();
        style.lineHeight = UiUtils.convertDpToPx(context, rvBlock.getPluLineHeight().intValue());
        style.align = rvBlock.getPluTextAlign();
        style.color = UiUtils.getARGBColor(rvBlock.getPluFontColor());
        final List<Integer> margin = rvBlock.getPluMargin();
        style.margin = new BoxModelDimens(context, margin.get(0), margin.get(1), margin.get(2), margin.get(3));
        return style;
    }
}
