/*
 * Sets up the process when the app starts: it counts started activities to report foreground
 * changes, keeps the resources and application context in static fields, then runs initialization
 * and a consent update. MultiDex is installed in attachBaseContext, which runs before onCreate.
 * appContext is assigned before updateConsent(false), which hands it on. consentForm and
 * personalizedAds are written by the consent listener.
 */
package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;
  ConsentForm consentForm;
  boolean personalizedAds;
  /**
   * Rises on each start and falls on each stop, so 0 means no activity is visible.
   */
  public int startedActivityCount = 0;
  /**
   * Static and may be null; changes that happen while it is unset are not reported again later.
   */
  public static ForegroundListener foregroundListener;

  @Override
  public void onCreate() {
    super.onCreate();

    // Counts started activities to tell the listener when the app enters or leaves the foreground.
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Only the 0-to-1 change is reported, so moving between activities raises no event: the
        // next activity starts before the previous one stops.
        if (startedActivityCount == 1 && foregroundListener != null)
          foregroundListener.onForegroundChanged(true);
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount == 0 && foregroundListener != null)
          foregroundListener.onForegroundChanged(false);
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });
    resources = getResources();
    appContext = getApplicationContext();
    AppInitializer.initialize();
    AdManager.init();
    updateConsent(false);
  }

  public interface ForegroundListener {
    void onForegroundChanged(boolean inForeground);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  /**
   * Returns null until onCreate has run.
   */
  public static Context getAppContext() {
    return appContext;
  }

  public MivorioApplication() {
    fallbackText = "null";
  }

  private final String fallbackText;

  /**
   * true clears the consent state; false updates it using the stored application context.
   */
  static void updateConsent(boolean forceToForm) {
    if (forceToForm)
      ConsentManager.clear();
    else
      ConsentManager.update(appContext);
  }
}
