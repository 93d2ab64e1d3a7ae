package com.solrafen.snappii.application;

/**
 * Lazy singleton with double-checked locking; instance is not volatile.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    private static ProcessorUrlProvider instance;

    public static ProcessorUrlProvider getInstance() {
        if(instance == null) {
            synchronized (DefaultProcessorUrlProvider.class) {
                if(instance == null) {
                    instance = new DefaultProcessorUrlProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public String getProcessorUrl() {
        return "https://processor.platform.example/RequestProcessor.ashx";
    }
}
