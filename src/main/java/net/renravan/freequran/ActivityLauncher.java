/*
 * Starts a component whose class name is given relative to the app's package. If the class is an
 * Activity, it builds a clear-top intent, wraps it in an AnalyticsTask and hands it to
 * ActivityHooks. Otherwise it creates an instance and calls each method named runIntent on it with
 * the activity. A missing class is logged; other reflection failures and exceptions thrown inside
 * runIntent are dropped.
 */
package net.renravan.freequran;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchByName(Activity activity, String className, String logLabel) {
        // The class name is appended to the package name after a dot, so package a.b with
        // className Foo resolves to a.b.Foo.
        String fullClassName = activity.getPackageName() + "." + className;
        try {
            Class activityClass = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(activityClass)) {
                Intent intent = new Intent(activity, activityClass);
                // With CLEAR_TOP, if the target is already in the task, the activities above it
                // are finished rather than a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHooks.beforeLaunch();
                AnalyticsTask task = new AnalyticsTask(activity, intent);
                ActivityHooks.launch(activity, task);
            } else {
                // This needs an accessible no-argument constructor; without one, the
                // InstantiationException or IllegalAccessException is caught below and nothing is
                // launched.
                Object delegate = activityClass.newInstance();
                // getDeclaredMethods lists only methods declared on this class itself, so a
                // runIntent that is only inherited is not found.
                Method[] methods = activityClass.getDeclaredMethods();

                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // An exception thrown inside runIntent arrives wrapped in
                            // InvocationTargetException and is dropped, and the loop moves on to
                            // any further match.
                            method.invoke(delegate, activity);
                        } catch (InvocationTargetException e) {
                            // ignore
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // logLabel is used only in this message.
            String errorMsg = "Unknown class '" + fullClassName + "' for '" + logLabel + "' activity.";
            Log.e("ActivityLauncher", errorMsg);
        } catch (InstantiationException | IllegalAccessException e) {
            // ignore
        }
    }
}
