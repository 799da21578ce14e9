package com.telmemex.isuper.quickcontrol;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
