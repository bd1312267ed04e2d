package host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the device's FCM token service (what Play services and the network give
 * FirebaseMessaging), used by the host and the tests; not part of the app. Host lists it as a
 * Firebase component, so FirebaseMessaging.getToken() answers with this device's registration
 * token: a new installation id per FirebaseApp (a new device), with the app's sender id.
 */
public class FcmToken implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(c -> new Device(c.get(FirebaseApp.class).getOptions().getGcmSenderId())).build());
    }

    /** The token service of one device. */
    static class Device implements FirebaseInstanceIdInternal {
        private final String id = UUID.randomUUID().toString();
        private final String token;

        Device(String senderId) {
            token = id + ":" + senderId;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(token);
        }

        @Override
        public void deleteToken(String senderId, String scope) {
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
        }
    }
}
