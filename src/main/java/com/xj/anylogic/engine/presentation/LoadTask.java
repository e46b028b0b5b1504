package com.xj.anylogic.engine.presentation;

final class LoadTask implements Runnable {
}
