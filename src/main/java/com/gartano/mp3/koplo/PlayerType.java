/*
 * A single-value enum naming streaming as the play mode.
 */
package com.gartano.mp3.koplo;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType {
    STREAM
}
