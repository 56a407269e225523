/*
 * Subclass of GZIPInputStream that hands out its protected Inflater field, so callers can inspect
 * decompression state. Both constructors only forward to the superclass, which reads the gzip
 * header.
 */
package com.obvara.transit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * GZIPInputStream that exposes its inflater.
 */
public final class ExposedGZIPInputStream extends GZIPInputStream {

    public ExposedGZIPInputStream(final InputStream in) throws IOException {
        super(in);
    }

    public ExposedGZIPInputStream(final InputStream in, final int size) throws IOException {
        super(in, size);
    }

    /**
     * Returns the live field itself, so changing it affects this stream's reads.
     */
    public Inflater inflater() {
        return inf;
    }
}
