// Stand-in for FPSAnimator (com.daasuu.library), which is not served on Maven Central: only the
// members this app calls.
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A group of display objects, drawn in the order they were added. */
public class Container extends DisplayBase {
    private final List<DisplayObject> children = new CopyOnWriteArrayList<DisplayObject>();

    public void addChild(DisplayObject child) {
        children.add(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    @Override
    void draw(Canvas canvas) {
        for (DisplayObject child : children)
            child.draw(canvas);
    }
}
