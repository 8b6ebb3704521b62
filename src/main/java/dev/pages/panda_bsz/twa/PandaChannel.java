package dev.pages.panda_bsz.twa;

import android.content.Context;

// Distribution gates, read from boolean resources of the build.
final class PandaChannel {
  private PandaChannel() {}

  // Google Play build. False when the resource can't be read.
  static boolean isPlay(Context context) {
    try {
      // On failure this returns false, so billing reports unsupported and APK updates stay on.
      return context.getResources().getBoolean(R.bool.panda_play_build);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  // Whether over-the-air updates are enabled in this build.
  static boolean otaEnabled(Context context) {
    try {
      return context.getResources().getBoolean(R.bool.panda_ota_enabled);
    } catch (RuntimeException ignored) {
      // Enabled when the resource can't be read.
      return true;
    }
  }

  // In-app APK updates are offered outside Play builds only.
  static boolean apkUpdates(Context context) {
    // This is the exact opposite of isPlay, so an unreadable resource turns APK updates on.
    return !isPlay(context);
  }
}
