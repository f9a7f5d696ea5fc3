package com.dalbevel.rhino_android;

import java.io.File;

import org.mozilla.javascript.ContextFactory;

/**
 * {@link org.mozilla.javascript.ContextFactory} that loads compiled JavaScript classes
 * through an {@link AndroidClassLoader}.
 */
public class AndroidContextFactory extends ContextFactory {

    private final File cacheDirectory;

    /**
     * @param cacheDirectory directory handed to the class loader for its cached files
     */
    public AndroidContextFactory(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
        // The application class loader comes from createClassLoader, so it reads from
        // cacheDirectory, which must already be assigned here.
        initApplicationClassLoader(createClassLoader(
                AndroidContextFactory.class.getClassLoader()));
    }

    @Override
    protected AndroidClassLoader createClassLoader(ClassLoader parent) {
        return new AndroidClassLoader(parent, cacheDirectory);
    }
}
