package com.xj.anylogic.engine.presentation;

public class ImageCache {
}
