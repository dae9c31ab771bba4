// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.remoting;

/**
 * Stand-in for the host platform's remoting: how a call is delivered.
 */
public enum MessageType {
    PointToPoint
}
