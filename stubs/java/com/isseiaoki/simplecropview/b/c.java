// Stand-in for simplecropview's Callback (com.isseiaoki.simplecropview.callback; no registry here
// serves the library), named as the app calls it.
package com.isseiaoki.simplecropview.b;

public interface c {

    /** The operation failed. */
    void a();
}
