package com.bluetooth.pipe;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * The reading end of a pipe; it keeps its sink for the writer.
 */
public class PipeSource extends PipedInputStream {
    public final PipeSink sink;

    public PipeSource(PipeSink sink) throws IOException {
        super(sink);
        this.sink = sink;
    }
}
