// Stand-in for React Native's ViewManager (the runtime is not served here): only what this project calls.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
