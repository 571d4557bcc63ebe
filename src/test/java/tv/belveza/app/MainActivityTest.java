package tv.belveza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensWithTheAppsIconAndTheme() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals(R.mipmap.ic_launcher, app.icon);
        assertEquals(R.style.AppTheme, app.theme);
        assertEquals("ic_launcher", activity.getResources().getResourceEntryName(app.icon));
        assertEquals(0xFF0B1F3A, activity.getColor(R.color.ic_launcher_background));
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        activity.getDrawable(R.mipmap.ic_launcher_round);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void signInSyncListAndDownload() throws Exception {
        PortalStub portal = new PortalStub("stubs/portal.json");
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.username.setText("ana");
            activity.password.setText("secreto");
            activity.signIn.performClick();
            SharedPreferences prefs = activity.getSharedPreferences("bixi.native", MainActivity.MODE_PRIVATE);
            assertEquals("ana", prefs.getString("username", ""));
            assertEquals("secreto", prefs.getString("password", ""));
            JobScheduler jobs = activity.getSystemService(JobScheduler.class);
            assertEquals(CatalogSyncService.class.getName(),
                    jobs.getAllPendingJobs().get(0).getService().getClassName());

            PortalJobsTest.runSync();
            controller.pause().resume();
            assertEquals(8, activity.catalog.getCount());
            assertEquals("Noche Clara", activity.catalog.getItemAtPosition(0));
            assertEquals("Casa Grande", activity.catalog.getItemAtPosition(6));

            activity.catalog.performItemClick(null, 1, 1);
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(BixiDownloadService.ACTION_START_DOWNLOAD, started.getAction());
            JSONObject payload = new JSONObject(started.getStringExtra(BixiDownloadService.EXTRA_PAYLOAD));
            assertEquals("101", payload.getString("id"));
            assertEquals("El Puerto", payload.getString("title"));
            assertEquals(PortalJobsTest.MOVIES + "101.mp4", payload.getString("url"));
            assertEquals("movie", payload.getString("type"));
            assertEquals("ana", payload.getString("username"));

            Robolectric.buildService(BixiDownloadService.class, started).create().startCommand(0, 1);
            PortalJobsTest.waitFor(() -> activity.status.getText().toString().equals("complete 100%"));
        } finally {
            portal.stop();
        }
    }
}
