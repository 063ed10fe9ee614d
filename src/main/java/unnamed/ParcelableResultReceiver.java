/*
 * Parcelable wrapper around a binder-based result receiver. Reading from a parcel uses the
 * binder's local IResultReceiver when the binder lives in this process, and a proxy otherwise.
 * Writing lazily creates a stub around this object and writes that stub's binder.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableResultReceiver implements Parcelable {
    public static final Creator<ParcelableResultReceiver> CREATOR = new ParcelCreatorFactory(5);
    public ResultReceiverInterface receiver;

    public ParcelableResultReceiver(Parcel in) {
        IBinder binder = in.readStrongBinder();
        // Reading the field makes sure the stub class is initialized.
        int transactionCode = ResultReceiverStub.transactionCode;
        ResultReceiverInterface r = null;
        // A null binder leaves receiver null until writeToParcel creates a stub.
        if (binder == null) {
            r = null;
        } else {
            IInterface iface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (iface != null && iface instanceof ResultReceiverInterface) {
                r = (ResultReceiverInterface) iface;
            } else {
                r = new ResultReceiverProxy(binder);
            }
        }
        this.receiver = r;
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Synchronized so that concurrent writes create only one stub for this object.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultReceiverStub(this);
            }
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
