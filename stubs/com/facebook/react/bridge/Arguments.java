// Stand-in for React Native's Arguments (the runtime is not served here): only what this project calls.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }
}
