package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.CustomActions;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class CustomActionsImpl extends CustomActions {
    /**
     * Constructs a new CustomActions interface.
     *
     * @param session The session this feature operates in
     */
    public CustomActionsImpl(FrameworkSession session) {
        super(session);
    }


    /**
     * The received action index is forwarded unchanged and is not range-checked here.
     */
    @Override
    public void notifyReceiveCustomAction(int idx){
        super.notifyReceiveCustomAction(idx);
    }
}
