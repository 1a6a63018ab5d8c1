/*
 * Phone call feature for a session. Its two public overrides, call state and soundclear bypass,
 * pass their Enabled value straight to the PhoneCall superclass.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.PhoneCall;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class PhoneCallImpl extends PhoneCall {
    /**
     * Constructs the phone call interface.
     */
    public PhoneCallImpl(FrameworkSession session) {
        super(session);
    }

    @Override
    public void setPhoneCall(Enabled enabled)
    {
        super.setPhoneCall(enabled);
    }

    @Override
    public void setSoundclearBypass(Enabled enabled)
    {
        super.setSoundclearBypass(enabled);
    }
}
