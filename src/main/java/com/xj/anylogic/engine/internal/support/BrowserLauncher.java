package com.xj.anylogic.engine.internal.support;

public final class BrowserLauncher {
}
