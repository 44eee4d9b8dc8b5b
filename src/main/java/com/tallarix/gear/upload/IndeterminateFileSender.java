package com.tallarix.gear.upload;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a task of unknown length (such as fetching a file from a device) while the dialog shows
 * indeterminate progress. A failure of the task becomes the sender's exception; cancelling
 * cancels the task.
 */
public class IndeterminateFileSender extends AbstractFileSender {
    private final FutureTask<?> task;

    public IndeterminateFileSender(FutureTask<?> task, String destination, String fileName) {
        super(destination, fileName, 0);
        this.task = task;
    }

    @Override
    protected String send() throws Exception {
        if (dialog != null) {
            dialog.updatePercent(-1);
        }
        status("Transferring " + getFileName() + "...");
        task.run();
        checkCancelled();
        try {
            task.get();
        }
        catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return null;
    }

    @Override
    public void cancel() {
        super.cancel();
        task.cancel(true);
    }
}
