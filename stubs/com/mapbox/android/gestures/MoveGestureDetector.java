// Stand-in for Mapbox's gestures library class com.mapbox.android.gestures.MoveGestureDetector
// (part of the Mapbox Android SDK, which renders natively and can't run here): only the type that
// MapboxMap.OnMoveListener hands to its callbacks.
package com.mapbox.android.gestures;

public class MoveGestureDetector {
}
