/*
 * Names the one player kind there is, STREAM.
 */
package com.syvatec.laguindiajos;

public enum PlayerType {
    STREAM
}
