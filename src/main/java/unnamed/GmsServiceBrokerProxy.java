/*
 * Client-side binder proxy for a remote IBinder. getService writes the interface token, the
 * callback binder and the request into a Parcel, makes a synchronous transaction and lets
 * readException rethrow any error reported in the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class GmsServiceBrokerProxy implements IInterface {
    public final IBinder remote;

    public GmsServiceBrokerProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void getService(ServiceCallbacks clientCallbacks, ServiceRequest request) {
        try {
            // Both parcels come from the platform pool and are recycled in the finally block on
            // every path, including when transact or readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                data.writeStrongBinder(clientCallbacks);
                // Marks the request as present before writing it
                data.writeInt(1);
                ServiceRequestWriter.write(request, data, 0);
                this.remote.transact(46, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked RemoteException, propagates unwrapped, because
            // the cast in sneakyThrow is erased at runtime.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
