/* Stand-in for the Facebook SDK's Sharer: holds the result type of a finished share. */
package com.facebook.share;

public interface Sharer {

    /** A share the user posted. */
    final class Result {
        public Result() {
        }
    }
}
