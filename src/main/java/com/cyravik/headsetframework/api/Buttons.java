package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * This class provides access to the buttons on a headset.
 */
public class Buttons extends Feature {
    //region Variables
    protected Button[] mButtons;
    //endregion

    //region Constructor
    protected Buttons(FrameworkSession frameworkSession, Button[] buttons) {
        super(frameworkSession);
        mButtons = buttons;
    }
    //endregion

    public Button[] getButtons() {
        return mButtons;
    }

}
