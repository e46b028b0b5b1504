package com.xj.anylogic.engine.presentation;

final class ReadStateTask extends com.xj.anylogic.engine.internal.job.Job<Object> {
}
