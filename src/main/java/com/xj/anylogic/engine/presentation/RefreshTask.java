package com.xj.anylogic.engine.presentation;

final class RefreshTask implements Runnable {
}
