/*
 * Connects JobScheduler to image notifications queued in NotificationHelper.pendingJobs.
 * onStartJob removes the job stored under the scheduled id, so it runs at most once. It then
 * processes the job and returns true, which keeps the job open until the callback calls
 * jobFinished.
 */
package ie.imobile.extremepush.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.notification.ImageNotificationJob;
import app.notification.NotificationHelper;

/** Runs the image notification job NotificationHelper queued under the job's id. */
public class ImageHandlerJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        ImageNotificationJob job = NotificationHelper.pendingJobs == null ? null
                : NotificationHelper.pendingJobs.remove(params.getJobId());
        if (job == null) {
            // False tells the scheduler there is no work: the map is null, or nothing is stored
            // under this id.
            return false;
        }
        ImageNotificationJob.process(job, getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // False means the finished job is not rescheduled.
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
