// Stand-in for React Native's NativeModule (the runtime is not served here): only what this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
