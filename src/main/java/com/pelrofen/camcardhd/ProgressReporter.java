package com.pelrofen.camcardhd;

/**
 * Receives the number of cards written so far by ContactExporter.writeVcf.
 */
interface ProgressReporter {
    void reportProgress(int progress);
}
