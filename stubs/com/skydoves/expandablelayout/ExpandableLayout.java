// Replacement for skydoves' ExpandableLayout (the library is not served by any registry here),
// written from its callers: a vertical layout whose first child is the parent layout (always
// shown) and whose second child is the second layout, shown only while expanded. It starts
// collapsed; a tap on the parent layout toggles it until the app sets its own click listener there.
package com.skydoves.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLayout extends LinearLayout {
    private boolean expanded;
    private Integer secondLayoutHeight;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getParentLayout().setOnClickListener(v -> {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        });
        update();
    }

    public View getParentLayout() {
        return getChildAt(0);
    }

    public View getSecondLayout() {
        return getChildAt(1);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        update();
    }

    public void collapse() {
        expanded = false;
        update();
    }

    public void setSecondLayoutHeight(int height) {
        secondLayoutHeight = height;
        update();
    }

    private void update() {
        View second = getSecondLayout();
        if (second == null) {
            return;
        }
        if (secondLayoutHeight != null) {
            ViewGroup.LayoutParams params = second.getLayoutParams();
            params.height = secondLayoutHeight;
            second.setLayoutParams(params);
        }
        second.setVisibility(expanded ? VISIBLE : GONE);
    }
}
