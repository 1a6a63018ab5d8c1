/*
 * Exposes the inherited mButtons array typed as ButtonWrapper[], and getButtons returns that same
 * array.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.Button;
import com.cyravik.headsetframework.api.Buttons;

public class ButtonsWrapper extends Buttons {
    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.Buttons#getButtons()
     */
    @Override
    public Button[] getButtons() {
        return getButtonWrappers();
    }

    public ButtonWrapper[] getButtonWrappers() {
        // The cast throws ClassCastException unless the runtime type of mButtons is
        // ButtonWrapper[] or a subtype. A null array passes through as null.
        return (ButtonWrapper[]) mButtons;
    }

    protected ButtonsWrapper() {
        super(null, null);
    }
}
