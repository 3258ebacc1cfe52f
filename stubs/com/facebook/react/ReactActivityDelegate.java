// Stand-in for React Native's ReactActivityDelegate: holds the activity and the main component
// name; with no JS runtime it mounts nothing and handles no back press.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public boolean onBackPressed() {
    return false;
  }
}
