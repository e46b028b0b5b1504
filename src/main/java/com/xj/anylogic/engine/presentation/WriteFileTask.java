package com.xj.anylogic.engine.presentation;

final class WriteFileTask extends com.xj.anylogic.engine.internal.job.Job<Object> {
}
