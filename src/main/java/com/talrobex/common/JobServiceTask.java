/*
 * Runs an ApkDownloadTask under a platform JobService and turns each download event into a
 * numbered message for the service. When the download finishes, it tells the job scheduler the job
 * is complete through jobFinished and then sends the final messages.
 */
package com.talrobex.common;

import android.app.job.JobParameters;
import android.content.Context;
import android.text.TextUtils;

class JobServiceTask extends ApkDownloadTask {

    /**
     * Used only for jobFinished; onProgress sends messages through the context held in contextRef
     * instead.
     */
    final MyJobService service;
    final JobParameters jobParams;

    JobServiceTask(MyJobService service, Context context, JobParameters jobParameters) {
        super(context);
        this.service = service;
        this.jobParams = jobParameters;
    }

    /**
     * Messages are delivered only when contextRef holds a MyJobService and are otherwise dropped.
     * The op codes are 0 content length, 1 finished job id, 2 progress, 3 cancelled job id, 4
     * result and 5 status text.
     */
    @Override
    public void onProgress(int op, Object obj) {
        Context ctx = this.contextRef.get();
        if (ctx instanceof MyJobService) {
            final MyJobService service = (MyJobService) ctx;
            service.sendMessage(op, obj);
        }
    }

    @Override
    void setContentLength(int mContentLen) {
        onProgress(0, Integer.valueOf(mContentLen));
    }

    @Override
    void onStatus(String msg) {
        // Empty or null status text is not forwarded.
        if (!TextUtils.isEmpty(msg)) {
            onProgress(5, msg);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... args) {
        super.onProgressUpdate(args);
        onProgress(2, args[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        onProgress(3, Integer.valueOf(jobParams.getJobId()));
    }

    /**
     * needsReschedule is false, so the scheduler does not retry the job. jobFinished runs before
     * the finished and result messages are sent.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        boolean needsReschedule = false;
        service.jobFinished(this.jobParams, needsReschedule);
        onProgress(1, Integer.valueOf(jobParams.getJobId()));
        onProgress(4, result);
    }

}
