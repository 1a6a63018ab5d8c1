/*
 * Contract for USB connection managers: connect, disconnect and a presence check, plus a listener
 * told of connection results.
 */
package com.sec.android.usb.audio.connection;

public interface IConnectionManager {

    boolean connect();

    void disConnect();

    boolean isConnected();

    interface OnConnectionListener {

        void onDisConnected(boolean isUserUnplugged);

        boolean onConnected();

        void onConnectionFailed(int type);
    }

}
