/*
 * Runnable that always hands its stored owner to CallbackOwner.dispatch; type 0 and any other type
 * take the same path.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final int type;
    public final CallbackOwner callbackWrapper;

    public ActionRunnable(CallbackOwner callbackWrapper, int type) {
        this.type = type;
        this.callbackWrapper = callbackWrapper;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                CallbackOwner wrapper = callbackWrapper;
                CallbackOwner.dispatch(wrapper);
                return;
            }
        }
        CallbackOwner.dispatch(callbackWrapper);
    }
}
