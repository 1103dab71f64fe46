// Stand-in for the game-centre app's AIDL callback ISdkTaskCallback (outside code, served by no registry).
// Only the members the SDK calls.
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {
    void onGetUdid(String udid) throws RemoteException;

    /**
     * No descriptor attached or transactions handled, unlike generated AIDL stubs.
     */
    abstract class Stub extends Binder implements ISdkTaskCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
