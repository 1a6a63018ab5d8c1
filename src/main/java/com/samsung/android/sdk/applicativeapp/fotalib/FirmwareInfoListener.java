/*
 * Receives the result of one info request, or the stage that failed.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

public interface FirmwareInfoListener
{
    void onReceiveFirmwareInfo(FirmwareInfo receivedFirmwareInfo);
    void onError(ApplicativeAppFota.ErrorType errorType, String errorMessage);
}
