// Stand-in for React Native's ReactApplicationContext (the runtime is not served here): only what this
// project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
  public ReactApplicationContext(Context application) {
    super(application);
  }

  /** No activity is attached to this stand-in. */
  public Activity getCurrentActivity() {
    return null;
  }
}
