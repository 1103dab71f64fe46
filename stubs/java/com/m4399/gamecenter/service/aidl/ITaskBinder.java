// Stand-in for the game-centre app's AIDL interface ITaskBinder (outside code, served by no registry).
// Only the members the SDK calls; a binder from another process is not understood here.
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {
    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void requestUdid() throws RemoteException;

    abstract class Stub extends Binder implements ITaskBinder {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; generated AIDL returns a proxy.
            return local instanceof ITaskBinder ? (ITaskBinder) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
