// Stand-in for React Native's Promise (the runtime is not served here): only what this project calls.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable error);
}
