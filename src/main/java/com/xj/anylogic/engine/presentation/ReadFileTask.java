package com.xj.anylogic.engine.presentation;

final class ReadFileTask extends com.xj.anylogic.engine.internal.job.Job<Object> {
}
