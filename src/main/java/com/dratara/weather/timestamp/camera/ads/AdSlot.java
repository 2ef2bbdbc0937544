package com.dratara.weather.timestamp.camera.ads;

// The banner slot of the ad service, a stand-in as no ad service is included: it holds nothing.
public class AdSlot {
}
