/*
 * The app's start on this machine: Robolectric does Android's part, as the host would. The system
 * properties boxes, packets and lang go into the "transport" preferences (they stand for the rest of
 * the app, which picks topics and queues packets). Quest starts and the user grants notifications;
 * then the user leaves the app, JobScheduler runs job 204, and what it stored, sent and notified is
 * printed. README.md gives the command; the name keeps it out of `mvn test`.
 */
package app.ixtetra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuestRun {
  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Courier.prefs(app).edit().putString("boxes", System.getProperty("boxes", "[]"))
      .putString("packets", System.getProperty("packets", "[]")).putString("lang", System.getProperty("lang", "en")).commit();
    ActivityController<Quest> quest = Robolectric.buildActivity(Quest.class).create().start().resume();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Thread.sleep(3000);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Job 204 pending: " + (app.getSystemService(JobScheduler.class).getPendingJob(204) != null));
    System.out.println("Quest shows: " + quest.get().status.getText());
    quest.pause();
    Courier job = Robolectric.setupService(Courier.class);
    job.onStartJob(null);
    while (!shadowOf(job).getIsJobFinished()) Thread.sleep(100);
    for (Map.Entry<String, ?> e : new TreeMap<>(Courier.prefs(app).getAll()).entrySet())
      if (e.getKey().matches("(in|sent)\\..*|last")) System.out.println(e.getKey() + " = " + e.getValue());
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(57);
    if (n != null) System.out.println("Notification 57: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
      + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
    quest.stop().destroy();
  }
}
