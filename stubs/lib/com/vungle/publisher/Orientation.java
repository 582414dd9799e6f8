// Stand-in for com.vungle.publisher.Orientation (Vungle publisher SDK): how a video ad is turned.
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
