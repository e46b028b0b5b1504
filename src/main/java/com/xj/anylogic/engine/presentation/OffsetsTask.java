package com.xj.anylogic.engine.presentation;

final class OffsetsTask implements Runnable {
}
