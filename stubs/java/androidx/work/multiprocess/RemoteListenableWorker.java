// Stand-in for androidx.work:work-multiprocess's RemoteListenableWorker: that artifact is not
// served here. Checks the remote-service arguments like the real one, then runs the remote work
// in-process, on a thread of its own as the remote process runs it on a binder thread.
package androidx.work.multiprocess;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class RemoteListenableWorker extends ListenableWorker {
    public static final String ARGUMENT_PACKAGE_NAME =
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME";
    public static final String ARGUMENT_CLASS_NAME =
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME";

    public RemoteListenableWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public abstract ListenableFuture<Result> startRemoteWork();

    @Override
    public final ListenableFuture<Result> startWork() {
        Data input = getInputData();
        String packageName = input.getString(ARGUMENT_PACKAGE_NAME);
        String className = input.getString(ARGUMENT_CLASS_NAME);
        if (packageName == null || packageName.isEmpty() || className == null || className.isEmpty()) {
            String message = "Need " + ARGUMENT_PACKAGE_NAME + " and " + ARGUMENT_CLASS_NAME
                    + " to bind to the remote worker service";
            return CallbackToFutureAdapter.getFuture(completer ->
                    completer.setException(new IllegalArgumentException(message)));
        }
        SettableFuture<Result> future = SettableFuture.create();
        new Thread(() -> {
            try {
                future.setFuture(startRemoteWork());
            } catch (Throwable throwable) {
                future.setException(throwable);
            }
        }).start();
        return future;
    }
}
