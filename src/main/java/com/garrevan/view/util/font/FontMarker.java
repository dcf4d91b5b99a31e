package com.garrevan.view.util.font;

/**
 * 自定义字体标记接口
 */
public interface FontMarker {
}
