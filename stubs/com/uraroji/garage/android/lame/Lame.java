// Stands in for com.uraroji.garage.android.lame.Lame of the native LAME wrapper for Android,
// whose constructor readied the native encoder. The stand-in Encoder uses de.sciss:jump3r
// (pure-Java LAME), which needs nothing readied beforehand.
package com.uraroji.garage.android.lame;

public class Lame {
}
