package com.xj.anylogic.engine.presentation;

final class SaveTask implements Runnable {
}
