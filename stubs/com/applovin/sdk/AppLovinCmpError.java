// Stand-in for AppLovin MAX's AppLovinCmpError.
package com.applovin.sdk;

public class AppLovinCmpError {
}
