package com.dratara.weather.timestamp.camera.util;

// The overlay's style set; it holds nothing.
public class OverlayStyle {
}
