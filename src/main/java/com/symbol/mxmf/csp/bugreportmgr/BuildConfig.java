package com.symbol.mxmf.csp.bugreportmgr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
