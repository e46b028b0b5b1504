package com.xj.anylogic.engine;

public class EventTimeout extends EventOriginator {
}
