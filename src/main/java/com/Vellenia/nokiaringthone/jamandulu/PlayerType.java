/*
 * Has one constant, STREAM.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
