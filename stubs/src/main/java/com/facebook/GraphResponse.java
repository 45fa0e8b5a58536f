/*
 * Stand-in for the Facebook SDK's GraphResponse: handed to a GraphRequest's callback next to the
 * answer itself, which the callback gets as a JSONObject.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
