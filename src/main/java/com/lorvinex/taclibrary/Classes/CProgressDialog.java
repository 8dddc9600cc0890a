package com.lorvinex.taclibrary.Classes;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog that knows the CAsynchLoad it shows, so cancelling the dialog can cancel the
 * load.
 */
public class CProgressDialog extends ProgressDialog {
    private CAsynchLoad mAsyncLoad = null;

    public CProgressDialog(Context aContext) {
        super(aContext);
    }

    public void setAsyncLoad(CAsynchLoad aAsyncLoad) {
        mAsyncLoad = aAsyncLoad;
    }

    /**
     * The load stops after the table it is reading, see CReadServerDataQueue.CancelOperation.
     */
    public void CancelAsyncLoad() {
        if (mAsyncLoad != null)
            mAsyncLoad.Cancel();
    }
}
