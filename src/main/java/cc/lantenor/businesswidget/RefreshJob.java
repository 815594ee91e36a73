/*
 * Keeps refresh work on JobScheduler. schedule() registers a persisted periodic job once and can
 * also queue a one-off job to refresh now. Both jobs run through RefreshRunner, which allows only
 * one refresh at a time.
 */
package cc.lantenor.businesswidget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class RefreshJob extends JobService {
    private static final int PERIODIC=4202, MANUAL=4201; private volatile boolean stopped; private Thread worker;
    static void schedule(Context context, boolean now) {
        // Without a token, no job is scheduled.
        if(new Store(context).token().isEmpty())return;
        JobScheduler scheduler=context.getSystemService(JobScheduler.class); ComponentName name=new ComponentName(context,RefreshJob.class);
        // Only scheduled when none is pending, so later calls don't reset the hourly period with
        // its 5-minute flex.
        if(scheduler.getPendingJob(PERIODIC)==null)scheduler.schedule(new JobInfo.Builder(PERIODIC,name).setPeriodic(60*60_000L,5*60_000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
        // On API 31+ an expedited job is tried first. If that fails, or on older APIs, a normal
        // job with a 15 s override deadline is used.
        if(now&&!RefreshRunner.busy()){if(Build.VERSION.SDK_INT>=31&&scheduler.schedule(new JobInfo.Builder(MANUAL,name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExpedited(true).build())==JobScheduler.RESULT_SUCCESS)return;
            scheduler.schedule(new JobInfo.Builder(MANUAL,name).setMinimumLatency(0).setOverrideDeadline(15_000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());}
    }
    static void cancel(Context context){JobScheduler scheduler=context.getSystemService(JobScheduler.class);scheduler.cancel(PERIODIC);scheduler.cancel(MANUAL);}
    /**
     * When a refresh is already running, start returns null and false tells the system the job is
     * done; the running worker and stopped stay as they are. stopped stops jobFinished from being
     * called after onStopJob.
     */
    @Override public boolean onStartJob(JobParameters params){Thread started=RefreshRunner.start(this,()->{if(!stopped)jobFinished(params,false);});if(started!=null){stopped=false;worker=started;}return started!=null;}
    /**
     * Interrupts the worker, writes a waiting-for-network message and asks for a reschedule by
     * returning true.
     */
    @Override public boolean onStopJob(JobParameters params){stopped=true;if(worker!=null)worker.interrupt();try{new Store(this).message("等待网络后更新");WidgetProvider.updateAll(this);}catch(Exception ignored){}return true;}
}
