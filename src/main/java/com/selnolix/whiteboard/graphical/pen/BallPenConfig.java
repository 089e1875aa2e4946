/*
 * Empty class in the pen package, with no state or behaviour.
 */
package com.selnolix.whiteboard.graphical.pen;

public class BallPenConfig {

}
