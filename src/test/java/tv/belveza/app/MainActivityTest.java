package tv.belveza.app;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    }
}
