package org.apache.lucene.store;

/**
 * Stand-in for the DaCapo 9.12 lusearch benchmark's library (stubs/): thrown by a search on an
 * index that is already closed, which a correct run never does.
 */
public class AlreadyClosedException extends IllegalStateException {

    public AlreadyClosedException(String message) {
        super(message);
    }
}
