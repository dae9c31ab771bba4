// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.remoting;

/**
 * Stand-in for the host platform's remoting: the kind of node that serves a call.
 */
public enum NodeFilter {
    Configuration
}
