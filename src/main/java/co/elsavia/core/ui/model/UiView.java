/*
 * Wraps one RVView for the UI layer, converting its margin, corner radius and background color
 * with a Context, and wrapping each RVBlock in a new UiBlock.
 */
package co.elsavia.core.ui.model;

import android.content.Context;

import co.elsavia.core.model.RVBlock;
import co.elsavia.core.model.RVView;
import co.elsavia.core.ui.UiUtils;
import co.elsavia.core.ui.widget.BoxModelDimens;

import java.util.ArrayList;
import java.util.List;

public class UiView {

    public RVView view;

    public UiView(RVView view) {
        this.view = view;
    }

    public List<UiBlock> getBlocks() {
        final List<RVBlock> rvBlocks = view.getBlocks();
        final List<UiBlock> uiBlocks = new ArrayList<>();
        // A missing block list yields null rather than an empty list, so callers must check for
        // null.
        if (rvBlocks == null) {
            return null;
        }
        for (RVBlock block : rvBlocks) {
            uiBlocks.add(new UiBlock(block));
        }
        return uiBlocks;
    }

    public BoxModelDimens getBoxModel(Context context) {
        // Each margin entry is cast to Integer, so a non-Integer element throws
        // ClassCastException.
        return new BoxModelDimens(context, (Integer) view.getMargin().get(0), (Integer) view.getMargin().get(1),
                (Integer) view.getMargin().get(2), (Integer) view.getMargin().get(3));
    }

    public int getBorderRadius(Context context) {
        return UiUtils.convertDpToPx(context, view.getBorderRadius());
    }

    public int getBackgroundColor() {
        return UiUtils.getARGBColor(view.getBackgroundColor());
    }

}
