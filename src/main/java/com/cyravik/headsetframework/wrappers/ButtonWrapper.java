/*
 * Overrides Button's pressed-state setter with a public method that only delegates to the
 * superclass.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.Button;

public class ButtonWrapper extends Button {
    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.Button#setPressed(boolean)
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }

    /**
     * Protected constructor that builds the Button with null and 0.
     */
    protected ButtonWrapper() {
        super(null, 0);
    }
}
