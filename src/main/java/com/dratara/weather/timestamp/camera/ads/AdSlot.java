package com.dratara.weather.timestamp.camera.ads;

// The banner slot of the ad service, which is not rebuilt: it holds nothing.
public class AdSlot {
}
