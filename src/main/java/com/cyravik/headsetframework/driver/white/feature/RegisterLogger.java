/*
 * Registers itself as the handler for register-logging requests. Inside a build guard, it attaches
 * a DiagnosticsStatusReport to the diagnostics object, but only when that object exists and a
 * probe read of the status buffer answers. With no report attached, setActive does nothing; there
 * are no notifications and update is empty.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.dispatch.DispatchTimer;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler.RegisterLoggingRequest;
import com.cyravik.headsetframework.impl.DiagnosticsImpl;
import com.cyravik.headsetframework.impl.DiagnosticsStatusReport;
import com.cyravik.headsetframework.feature.AncStatusBit;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class RegisterLogger extends FeatureBase implements RegisterLoggingRequest {
    private DispatchTimer loggerFeature = null;
    private FrameworkSession context;
    /**
     * Created only after the probe succeeds and stays null otherwise, which setActive checks.
     */
    private DiagnosticsStatusReport logger2;

    public RegisterLogger(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession context) {
        this.context = context;

        // Only set up in debug builds
        if ("release".equals("debug")) {
            DiagnosticsImpl diagnostics = deviceState.getDiagnosticsImpl();
            if (diagnostics != null) {
                // The probe reads the ANC_SE_ADAPT_STATUS bit with a count of 1; a null reply
                // means the headset puts no register content in the status buffer.
                if (deviceReader.readStatus(AncStatusBit.ANC_SE_ADAPT_STATUS.getBit(), 1) == null) { /* We failed to read if the headset is putting any register content in the status buffer */
                    logger.info("RegisterLoggerWhite", "Register Logging is not supported by this headset");
                    return; // is not supported
                }

                logger2 = new DiagnosticsStatusReport(context);
                // Hands the report to diagnostics so its active flag follows setActive.
                diagnostics.setStatusReport(logger2);
            }
        }
    }

    @Override
    protected void registerRequests() {
        requestHandler.setRegisterLoggingRequest(this);
    }

    @Override
    protected void subscribeEvents() {
    }

    @Override
    public void update() {
    }

    @Override
    public void setActive(boolean isActive) {
        if (logger2 != null)
            logger2.setIsActive(isActive);
    }
}
