/*
 * Base for tests that run the app in Robolectric against a live Parse backend on the local
 * machine. Each test starts on a reset device: setUpDevice clears the app's static singletons and
 * chat session, and tearDownParse drains pending main-thread work before tearing down Parse and
 * the image loader. The static helpers turn asynchronous Parse, chat and broadcast calls into
 * blocking ones. They store the callback's outcome in an AtomicReference and spin waitUntil, which
 * advances the main looper, until the outcome appears. The user-creating helpers leave the new
 * user logged in, so later calls act as that user.
 */
package com.beldero.elseplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.beldero.elseplatform.helper.EMapDataManager;
import com.beldero.elseplatform.helper.SearchHelper;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.util.ChatParseUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ParseFile;
import com.parse.ParseTestAccess;
import com.parse.SaveCallback;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.qb.commands.QBCreatePrivateChatCommand;
import com.quickblox.q_municate_core.utils.FriendUtils;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric on the real manifest and ElseApplication, against the backend started by the test
 * command. Each test makes its own users.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    /**
     * Base URL shared by the app's Parse client and operatorRequest; tests check that file URLs
     * begin with it.
     */
    protected static final String SERVER = "http://127.0.0.1:1337/parse/";
    /** A closed port in place of the backend: what the app sees when the network has dropped. */
    protected static final String NO_NETWORK = "http://127.0.0.1:1/parse/";
    protected static final String PASSWORD = "secret-pw";
    /**
     * Set afresh before each test, and used by subclasses as their context.
     */
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Grants the network-state permission on the shadow application, so code that checks it is
        // not refused.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A short first retry delay keeps retries of failing requests from stretching each test.
        ParseTestAccess.setInitialRetryDelayMillis(50);
        // each test is a fresh start of the app's process: its singletons begin anew
        for (Class<?> singleton : new Class<?>[] {LocalBroadcastManager.class, SearchHelper.class, EMapDataManager.class, ChatParseUtils.class}) {
            // Clears each class's static mInstance so no state from a previous test carries over;
            // reflection fails the test if a class lacks that exact field name.
            resetStatic(singleton, "mInstance");
        }
        // The chat session singleton sits in sSession and is cleared the same way.
        resetStatic(AppSession.class, "sSession");
    }

    /**
     * Writes null into a static field by reflection; a missing or inaccessible field becomes an
     * AssertionError, so setup fails loudly.
     */
    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDownParse() throws InterruptedException {
        // the app's last requests (a user save, say) land before the next test's Parse starts:
        // a user save that ends later would make that user current there
        for (long end = System.currentTimeMillis() + 250; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Parse is torn down only after that drain, and then the image loader singleton, so
        // neither carries into the next test.
        ParseTestAccess.destroy();
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper, with the clock going on, until the condition holds (network answers arrive on other threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        // The 30 s deadline is wall-clock time, and it is checked after the condition, so a
        // condition met on the last pass still counts.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // idleFor moves the scheduler clock forward 20 ms and runs whatever becomes due,
                // so delayed posts and retries also fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    // fail throws an AssertionError, which is an Error, so it passes through the
                    // catch below unwrapped; only exceptions from the condition or an interrupted
                    // sleep are wrapped.
                    fail("condition not met within 30 s");
                }
                // The real sleep lets network threads make progress between looper passes.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a Parse callback that reports only an error, and fails on that error. */
    public static void awaitSave(SaveCallbackCall call) {
        // Holds TRUE on success or the exception on failure; null means the callback has not come
        // yet.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        call.run(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                result.set(e != null ? e : Boolean.TRUE);
            }
        });
        waitUntil(() -> result.get() != null);
        if (result.get() instanceof ParseException) {
            throw new AssertionError(result.get());
        }
    }

    /**
     * Lets awaitSave take a method reference such as saveInBackground, or a lambda that adapts
     * another callback type.
     */
    public interface SaveCallbackCall {
        void run(SaveCallback callback);
    }

    /**
     * A place of the test's own, 500 km and more from any other test's place in this run (the test
     * command starts each run on a clean backend); JVM-wide, whichever sandbox asks.
     */
    public static synchronized double[] newPlace() {
        // The count is kept in a system property, which every sandbox in the JVM reads, rather
        // than in a static field.
        int n = Integer.getInteger("elseplatform.places", 0);
        System.setProperty("elseplatform.places", String.valueOf(n + 1));
        // Latitude steps 5 degrees through 28 rows before longitude moves 5 degrees: call 0 gives
        // (-70, -175), and call 29 has n % 28 = 1 and n / 28 = 1, so it gives (-65, -170).
        return new double[] {-70 + (n % 28) * 5, -175 + (n / 28) * 5};
    }

    public static String uniqueEmail() {
        // nanoTime changes between calls, so repeated sign-ups in a run do not reuse an address
        // already on the backend.
        return "u" + System.nanoTime() + "@example.com";
    }

    /** Signs up a new person as the sign-up screen does (the logged-in user afterwards). */
    public static ElseUser signUp(String name) {
        // The picture file is uploaded first, so the user row can point at a saved file.
        final ParseFile picture = new ParseFile("profile.jpg", new byte[] {1, 2, 3});
        awaitSave(picture::saveInBackground);
        final ElseUser user = new ElseUser();
        String email = uniqueEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.setName(name);
        user.setAvailable(true);
        user.setProfilePicture(picture);
        user.setActiveAppName("Else Platform");
        // signUpInBackground takes a different callback type, so the lambda forwards its exception
        // to the SaveCallback that awaitSave waits on; afterwards this user is the current Parse
        // user.
        awaitSave(callback -> user.signUpInBackground(e -> callback.done(e)));
        return user;
    }

    /** Writes a row with the master key over REST, as the service's operators do. */
    public static void operatorCreate(String className, String json) throws Exception {
        operatorRequest("POST", "classes/" + className, json);
    }

    /** A request with the master key over REST, as the service's operators make it; answers the body. */
    public static String operatorRequest(String method, String path, String json) throws Exception {
        // Uses HttpURLConnection directly with the master-key headers, bypassing the app's Parse
        // client and its current user.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "elseAppId");
        connection.setRequestProperty("X-Parse-Master-Key", "elseMasterKey");
        // A null body sends no content, as for a GET or a DELETE.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails the test before the body is read; on an error status
        // getInputStream would throw anyway.
        if (connection.getResponseCode() >= 300) {
            fail("operator request refused: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The private dialog that the logged-in chat user opens with the opponent. */
    public static QBDialog createPrivateDialog(Context context, QBUser opponent) {
        AtomicReference<QBDialog> created = new AtomicReference<>();
        // The receiver is registered before the command starts, so the success broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The created dialog travels as a serializable extra named dialog.
                created.set((QBDialog) intent.getSerializableExtra("dialog"));
            }
        }, new IntentFilter("create_private_chat_success_action"));
        // Starts the chat library's create-private-chat command with the opponent wrapped by
        // FriendUtils.createUser.
        QBCreatePrivateChatCommand.start(context, FriendUtils.createUser(opponent));
        waitUntil(() -> created.get() != null);
        return created.get();
    }

    public static void callCloud(String function, Map<String, Object> params) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Stores the error itself when one comes, so the wait ends either way and the assertion
        // below shows what came back.
        ParseCloud.callFunctionInBackground(function, params, (Object r, ParseException e) -> result.set(e != null ? e : r));
        waitUntil(() -> result.get() != null);
        // The cloud functions used here answer the string ok; any other result, including an
        // error, fails the test.
        assertEquals("ok", result.get());
    }

    /**
     * Posts the position through the updateLocation cloud function as the current user; tests read
     * it back with fetch.
     */
    public static void updateLocation(double lat, double lng) {
        Map<String, Object> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        callCloud("updateLocation", params);
    }

    public static void fetch(ParseUser user) {
        // Reuses awaitSave by passing on only the fetch error, so a failed fetch fails the test.
        awaitSave(callback -> user.fetchInBackground((o, e) -> callback.done(e)));
    }

    /** Signs the user up to the chat service with a password of its own, as the map screen does the first time. */
    public static QBUser chatSignUp(ElseUser user) {
        AtomicReference<QBUser> created = new AtomicReference<>();
        // The chat login is the Parse object id, and each call makes a fresh password from pw
        // followed by the current nanoTime.
        QBUser chatUser = new QBUser(user.getObjectId(), "pw" + System.nanoTime());
        chatUser.setFullName(user.getName());
        QBUsers.signUp(chatUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                created.set(result);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(List<String> errors) {
                fail(errors.toString());
            }
        });
        waitUntil(() -> created.get() != null);
        // The chat password is stored on the Parse user and saved, so the backend row holds the
        // credentials the chat sign-up used.
        user.setChatPassword(chatUser.getPassword());
        awaitSave(user::saveInBackground);
        return created.get();
    }
}
