package com.bluetooth.pipe;

import java.io.PipedOutputStream;

/**
 * The writing end of a pipe.
 */
public class PipeSink extends PipedOutputStream {
}
