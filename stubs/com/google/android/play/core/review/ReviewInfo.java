// Stand-in for Play in-app review's ticket for one review flow (host service, not rebuilt).
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
