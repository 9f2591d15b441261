// Stand-in for the ad library's AdRequest (ad services are not rebuilt).
package com.google.ads;

public class AdRequest {
}
