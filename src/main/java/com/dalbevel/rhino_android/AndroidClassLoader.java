package com.dalbevel.rhino_android;

import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mozilla.javascript.GeneratedClassLoader;

/**
 * Loads the classes that Rhino compiles from JavaScript on Android: each class's Java bytecode is
 * translated to a dex file in the cache directory, loaded from there and handed to the
 * {@link JavascriptDexFileManager}, which keeps it for the next run.
 */
public class AndroidClassLoader extends ClassLoader implements GeneratedClassLoader {

    private final File cacheDirectory;

    public AndroidClassLoader(ClassLoader parent, File cacheDirectory) {
        super(parent);
        this.cacheDirectory = cacheDirectory;
    }

    @Override
    public Class<?> defineClass(String name, byte[] data) {
        try {
            DexOptions dexOptions = new DexOptions();
            com.android.dx.dex.file.DexFile dex = new com.android.dx.dex.file.DexFile(dexOptions);
            DirectClassFile classFile = new DirectClassFile(data, name.replace('.', '/') + ".class", true);
            classFile.setAttributeFactory(StdAttributeFactory.THE_ONE);
            dex.add(CfTranslator.translate(classFile, data, new CfOptions(), dexOptions, dex));

            cacheDirectory.mkdirs();
            File dexFile = new File(cacheDirectory, name + ".dex");
            try (FileOutputStream out = new FileOutputStream(dexFile)) {
                dex.writeTo(out, null, false);
            }
            DexFile loaded = DexFile.loadDex(dexFile.getPath(), new File(cacheDirectory, name + ".odex").getPath(), 0);
            Class<?> result = loaded.loadClass(name, this);
            if (result == null) throw new ClassFormatError("Dex of " + name + " holds no such class");
            JavascriptDexFileManager.instance().addDexAsync(dexFile, loaded);
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Failed to define class " + name + ": " + e, e);
        }
    }

    @Override
    public void linkClass(Class<?> cl) {
        // Classes loaded from a dex file are linked by the runtime.
    }
}
