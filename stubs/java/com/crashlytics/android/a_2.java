// Stand-in for the crash-reporting kit (Crashlytics), named as the app calls it; handed to
// a.a.a.a.c.a, which records it.
package com.crashlytics.android;

public class a_2 {

    public a_2() {
    }
}
