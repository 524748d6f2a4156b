/*
 * FrameLayout that tells a listener every time it is asked whether to intercept a touch. It never
 * takes the touch over, so child views still handle it normally.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomLayout extends FrameLayout {

    OnTouchIntercepted onTouchIntercepted;

    public CustomLayout(@NonNull Context context) {
        super(context);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener is called with no null check, so setOnTouchIntercepted must be called
        // before any touch reaches this layout. It can fire several times within one gesture.
        onTouchIntercepted.onTouchIntercepted();
        // Returning false leaves each event to the children.
        return false;
    }

    void setOnTouchIntercepted(OnTouchIntercepted onTouchIntercepted) {
        this.onTouchIntercepted = onTouchIntercepted;
    }

    interface OnTouchIntercepted {
        public void onTouchIntercepted();
    }
}
