package com.cyravik.headsetframework.api;

import android.os.SystemClock;

import com.cyravik.headsetframework.dispatch.LogHelper;

/** This is a queuing capsule that represents a pending firmware update.
 */
public class PendingFirmwareUpdate {
    
    private final String path;
    private final long queuedTime;
    private final ProductId productId;
    private final int partNumber;
    private final int siliconRevision;
    private final boolean eraseFlashRequired;
    
    /**
     * @param path The path to retrieve the firmware update from
     * @param productId the ProductId the update was initiated for
     * @param siliconRevision the revision the update was initiated for
     * @param partNumber the part number the update was initiated for
     * @param eraseFlashRequired true/false for erase/no erase required
     */
    public PendingFirmwareUpdate(String path, ProductId productId, int siliconRevision, int partNumber, boolean eraseFlashRequired) {

        this.path = path;
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
        // changes do not shift the timeout.
        queuedTime = SystemClock.elapsedRealtime();
        this.productId = productId;
        this.partNumber = partNumber;
        this.siliconRevision = siliconRevision;
        this.eraseFlashRequired = eraseFlashRequired;
    }
    
    /**
     * Returns the firmware update path that was requested
     * @param productId The expected ProductId the pending update was waiting for
     * @return The firmware update path, or null if the update timed out or the product id does not match
     */
    public String getPendingUpdatePath(ProductId productId) {
        // Expires 30 s after construction. Queued at 100000 ms, a call at 130001 ms measures 30001
        // ms and returns null; at exactly 30000 ms the path is still returned.
        long timeSinceQueued = SystemClock.elapsedRealtime() - queuedTime;
        
        if (timeSinceQueued > 30000L) {
            LogHelper.error("PendingFirmwareUpdate", "Pending update was queued %d seconds ago which is over the timeout of %d seconds",
                    timeSinceQueued / 1000L, 30L);
            return null;
        } else if (!productId.equals(this.productId)) {
            LogHelper.error("PendingFirmwareUpdate", "Was expecting product id %d for firmware update, got %d",
                    this.productId.getProductIdInt(), productId.getProductIdInt());
            return null;
        }
        
        return path;
    }

    /** Returns true/false whether an flash erase was requested in the update */
    public boolean isEraseFlashRequired() {
        return eraseFlashRequired;
    }

    /** Returns the siliconRevision that was requested in the update */
    public int getSiliconRevision() {
        return siliconRevision;
    }

    /** Returns the partNumber that was requested in the update */
    public int getPartNumber() {
        return partNumber;
    }
}
