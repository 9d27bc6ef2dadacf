// Stand-in for the Facebook SDK's GraphResponse (the SDK is not served here): the app takes the
// "me" object from the callback's first argument and reads nothing from the response.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
