// Stand-in for React Native's ReactContextBaseJavaModule (the runtime is not served here): only what this
// project calls.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext context) {}

  public Map<String, Object> getConstants() {
    return null;
  }
}
