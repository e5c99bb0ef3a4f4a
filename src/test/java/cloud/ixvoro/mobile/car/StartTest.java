package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.car.app.Screen;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedSessionShowsTheMapWithPackagedResources() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestCarContext car = TestCarContext.createCarContext(app);
        MapsCarAppService service = Robolectric.buildService(MapsCarAppService.class).create().get();
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        shadowOf(Looper.getMainLooper()).idle();

        Screen top = car.getCarService(TestScreenManager.class).getTop();
        assertTrue(top instanceof MapScreen);
        NavigationTemplate template = (NavigationTemplate) top.onGetTemplate();
        assertEquals(0xFF1A73E8, template.getBackgroundColor().getColor());
        assertEquals(0xFF0B3D91, template.getBackgroundColor().getColorDark());
        assertEquals("Ixvoro", car.getString(cloud.ixvoro.mobile.R.string.app_name));
    }
}
