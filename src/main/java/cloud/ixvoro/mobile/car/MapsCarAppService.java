package cloud.ixvoro.mobile.car;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.R;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * Entry point Android Auto binds to. Debuggable builds accept any host;
 * other builds only the hosts in {@code R.array.hosts_allowlist_sample}.
 */
public final class MapsCarAppService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept every host.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        // R here is androidx.car.app.R, so the allowlist array comes from the car library's
        // resources, not the app's.
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        // Each session gets its own MapsSession.
        return new MapsSession();
    }
}
