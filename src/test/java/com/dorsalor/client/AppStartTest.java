package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import unnamed.CrashHandler;

/** Jobs 1, 2 and 10: boot, App start, and the watchdog service. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        new DB(host.app).clear();
        App.launched = false;
    }

    @Test
    public void bootStartsTheStartScreenInANewTask() {
        new BootUpReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appCountsLiveActivitiesHandlesCrashesAndStartsTheWatchdogOnceConfigured() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        int before = App.counter;
        ActivityController<ConfigActivity> screen = Robolectric.buildActivity(ConfigActivity.class).setup();
        assertEquals(before + 1, App.counter);
        screen.pause().stop().destroy();
        assertEquals(before, App.counter);

        App.startAutoService();
        assertNull(shadowOf(host.app).getNextStartedService());
        new DB(host.app).save("1", "1", "10", "k10demo", "{}");
        App.startAutoService();
        assertEquals(AutoStartService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void watchdogRelaunchesTheStartScreenEveryTwentySecondsWhenNothingLives() {
        AutoStartService service = Robolectric.buildService(AutoStartService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onStartCommand(new Intent(), 0, 1);
        App.counter = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        App.counter = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        App.launched = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        service.onDestroy();
    }

    @Test
    public void closeAppButtonStopsTheServicesAndEnds() {
        AutoStartService service = Robolectric.buildService(AutoStartService.class).create().get();
        assertTrue(((App) service.getApplication()).services.contains(service));
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
            App.exiting = false;
        }
        assertTrue(a.isFinishing());
        assertEquals(AutoStartService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(((App) a.getApplication()).services.isEmpty());
    }
}
