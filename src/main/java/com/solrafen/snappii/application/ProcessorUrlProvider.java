package com.solrafen.snappii.application;

/**
 * Address of the request processor that every server command is posted to.
 */
public interface ProcessorUrlProvider {

    /**
     * Read each time a request is built, not once.
     */
    String getProcessorUrl();
}
