package com.dratara.weather.timestamp.camera.model;

// An entry of MainActivity's camera item lists; nothing reads its contents.
public class CameraItem {
}
