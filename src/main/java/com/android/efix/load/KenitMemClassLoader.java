/*
 * Loads classes from the dex entries of one or more archives held entirely in memory, building the
 * runtime's dex elements by reflection instead of opening dex files from disk. The constructor
 * reads every archive, turns the buffers into dex elements and collects each element's DexFile,
 * then resolves the class lookup method and the handler used for resource URLs. findClass searches
 * those dex files in order, then the origin app class loader, then PathClassLoader's own search.
 * Resource lookups check Object's loader, then the archives, then the origin loader. Any
 * construction failure is rethrown unchanged.
 */
package com.android.efix.load;

import android.text.TextUtils;

import com.android.efix.EfixLogger;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class KenitMemClassLoader extends PathClassLoader {
    private static final String TAG = "Efix.MemClassLoader";

    /**
     * Fallback for both classes and resources once the in-memory dex files and archives have no
     * match.
     */
    private final ClassLoader mOriginAppClassLoader;

    /**
     * DexFile objects taken from the in-memory elements, searched in array order by findClass.
     */
    private final Object[] mDexFiles;

    private final Method mFindClassMethod;

    /**
     * One per non-empty dex path, in path order; answers resource lookups in that order.
     */
    private final ResourceElement[] mResourceElements;

    private static final String DEX_SUFFIX = ".dex";


    public KenitMemClassLoader(String dexPath, String librarySearchPath, ClassLoader originAppClassLoader) {
        // The empty dex path gives PathClassLoader nothing of its own. The system class loader is
        // the parent, so normal loadClass delegation tries it before findClass.
        super("", librarySearchPath, ClassLoader.getSystemClassLoader());
        try {
            mOriginAppClassLoader = originAppClassLoader;

            // Empty segments are dropped: with ':' as separator, "a.apk::b.apk" yields two paths.
            String[] paths = dexPath.split(File.pathSeparator);
            List<String> validPaths = new ArrayList<>(paths.length);
            for (String path : paths) {
                if (!TextUtils.isEmpty(path)){
                    validPaths.add(path);
                }
            }

            List<ByteBuffer> dexDataList = new ArrayList<>();
            for (String path : validPaths) {
                List<ByteBuffer> tmpDexData = readDexes(path);
                // A path that fails to read, or whose archive holds no .dex entry, aborts the
                // whole load with an IOException.
                if (tmpDexData == null || tmpDexData.isEmpty()) {
                    throw new IOException("read error");
                }

                dexDataList.addAll(tmpDexData);
            }

            //load dex file
            Class<?> dexPathListCls = Class.forName("dalvik.system.DexPathList");
            Class<?> dexPathListElementCls = Class.forName("dalvik.system.DexPathList$Element");
            Class<?> dexFileCls = Class.forName("dalvik.system.DexFile");

            // makeInMemoryDexElements takes the buffers and fills the list with any IOException it
            // meets, instead of throwing.
            Method makeInMemoryDexElements = dexPathListCls.getDeclaredMethod("makeInMemoryDexElements", ByteBuffer[].class, List.class);
            makeInMemoryDexElements.setAccessible(true);
            List<IOException> ioExceptions = new ArrayList<>();
            Object[] dexElements = (Object[]) makeInMemoryDexElements.invoke(null, dexDataList.toArray(new ByteBuffer[0]), ioExceptions);
            // Any reported IOException fails the load even if elements were returned; each one is
            // attached as suppressed to the thrown exception.
            if (!ioExceptions.isEmpty() || dexElements == null) {
                RuntimeException ret = new RuntimeException("load error1");
                for(IOException ioException : ioExceptions) {
                    ret.addSuppressed(ioException);
                }
                throw ret;
            }

            //get dex file
            Field dexFileField = dexPathListElementCls.getDeclaredField("dexFile");
            dexFileField.setAccessible(true);
            mDexFiles = new Object[dexElements.length];
            for (int i = 0; i < dexElements.length; i++) {
                mDexFiles[i] = dexFileField.get(dexElements[i]);
                if (mDexFiles[i] == null){
                    throw new RuntimeException("load error2");
                }
            }

            //resolve find class method
            mFindClassMethod = dexFileCls.getDeclaredMethod("loadClassBinaryName", String.class, ClassLoader.class, List.class);
            mFindClassMethod.setAccessible(true);

            //resolve url stream handler
            Class<?> urlStreamHandlerCls = Class.forName("libcore.io.ClassPathURLStreamHandler");
            ResourceElement.constructor = urlStreamHandlerCls.getDeclaredConstructor(String.class);
            ResourceElement.constructor.setAccessible(true);
            ResourceElement.entryStoredMethod = urlStreamHandlerCls.getDeclaredMethod("isEntryStored", String.class);
            ResourceElement.entryStoredMethod.setAccessible(true);
            ResourceElement.entryUrlMethod = urlStreamHandlerCls.getDeclaredMethod("getEntryUrlOrNull", String.class);
            ResourceElement.entryUrlMethod.setAccessible(true);

            mResourceElements = new ResourceElement[validPaths.size()];
            for (int i = 0; i < validPaths.size(); i++) {
                mResourceElements[i] = new ResourceElement(new File(validPaths.get(i)));
            }
        } catch (Throwable e) {
            // rethrow lets checked exceptions leave the constructor without being declared or
            // wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Returns one buffer per .dex entry in the archive's entry order, or null if the archive
     * cannot be opened or any dex entry fails to read. Each entry is copied whole into the heap,
     * so memory use grows with the uncompressed dex size.
     */
    private static List<ByteBuffer> readDexes(String path) {
        List<ByteBuffer> ret = new ArrayList<>();

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);

            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

            while (zipEntries.hasMoreElements()) {

                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                // Entry names containing "../" are logged and skipped rather than read.
                if (zipEntry.getName().contains("../")) {
                    EfixLogger.info(TAG, "detect illegal entry name");
                    continue;
                }

                // Matches .dex names at any depth, such as "classes2.dex" or "sub/x.dex"; other
                // entries are ignored.
                if (zipEntry.getName().endsWith(DEX_SUFFIX)) {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    ByteBuffer tmpRet = null;
                    try {
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }

                        outputStream.flush();
                        tmpRet = ByteBuffer.wrap(outputStream.toByteArray());

                    } catch (IOException e) {
                        EfixLogger.errorWithThrowable(TAG, "readDexes error", e);
                    } finally {
                        try {
                            outputStream.close();
                        } catch (IOException ioException) {
                            //ignore
                        }
                    }

                    inputStream.close();

                    // A null buffer means the read above failed, which rejects the whole archive
                    // instead of loading it partly.
                    if (tmpRet != null) {
                        ret.add(tmpRet);
                    } else {
                        return null;
                    }
                }
            }

        } catch (IOException e) {
            EfixLogger.errorWithThrowable(TAG, "readDexes 2 error", e);
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return ret;
    }

    @Override
    protected Class<?> findClass(String name) {
        List<Throwable> throwableList = new ArrayList<>();

        Class<?> ret = null;

        try {
            for (Object dexFile : mDexFiles) {
                // Passing this loader as the defining loader makes classes from these dex files
                // resolve their own references through this loader.
                ret = (Class<?>) mFindClassMethod.invoke(dexFile, name, KenitMemClassLoader.this, throwableList);
                if (ret != null) {
                    break;
                }
            }
        } catch (Exception e) {
            //ignore
        }

        if (ret != null) {
            return ret;
        }

        try {
            // A class found by the origin loader is returned at once; its ClassNotFoundException
            // is kept for the final report.
            return mOriginAppClassLoader.loadClass(name);
        } catch (ClassNotFoundException cne) {
            throwableList.add(cne);
        }

        try {
            ret = super.findClass(name);
        } catch (ClassNotFoundException cne) {
            ret = null;
            throwableList.add(cne);
        }

        if (ret != null) {
            return ret;
        }

        // Every collected failure is attached as suppressed, so the thrown exception shows why
        // each source missed.
        ClassNotFoundException classNotFoundException = new ClassNotFoundException("Didn't find class \"" + name + "\" on " + mOriginAppClassLoader);
        for (Throwable throwable : throwableList) {
            classNotFoundException.addSuppressed(throwable);
        }

        throw rethrow(classNotFoundException);
    }

    @Override
    protected URL findResource(String name) {
        // Returns the first archive URL in path order, falling back to PathClassLoader's lookup
        // only when none matches.
        for (ResourceElement resourceElement : mResourceElements) {
            URL url = resourceElement.getResourceUrl(name);
            if (url != null) {
                return url;
            }
        }

        return super.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        ArrayList<URL> allResources = new ArrayList<URL>();
        for (ResourceElement resourceElement : mResourceElements) {
            URL url = resourceElement.getResourceUrl(name);
            if (url != null) {
                allResources.add(url);
            }
        }

        // Parent results are used only when no archive has the name; they are never merged with
        // archive URLs.
        return !allResources.isEmpty() ? Collections.enumeration(allResources) : super.findResources(name);
    }

    @Override
    public URL getResource(String name) {
        // Unlike parent-first delegation, this checks Object's loader, then the archives, then the
        // origin loader, and skips the system loader parent.
        URL myResource = Object.class.getClassLoader().getResource(name);
        if (myResource != null) {
            return myResource;
        }

        myResource = findResource(name);
        if (myResource != null) {
            return myResource;
        }

        return mOriginAppClassLoader.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        @SuppressWarnings("unchecked")
        Enumeration<URL>[] tmp = new Enumeration[3];

        // Same order as getResource; URLs found by more than one source are all kept.
        tmp[0] = Object.class.getClassLoader().getResources(name);
        tmp[1] = findResources(name);
        tmp[2] = mOriginAppClassLoader.getResources(name);

        return new KenitCompoundEnumeration<URL>(tmp);
    }

    @Override
    public String toString() {
        return "DexPathList[" + Arrays.toString(mDexFiles) + "]\n\t" + mOriginAppClassLoader.toString();
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw rethrow(e)", so the compiler sees
        // that path end.
        throw (T) thrown;
    }


    /**
     * Serves resource lookups for one path: an archive through a lazily built URL stream handler,
     * a directory through its child files.
     */
    static class ResourceElement {

        protected final File file;
        protected Object handler;
        /**
         * Set once the first lookup has tried to build the handler, whether or not that worked.
         */
        protected boolean initialized;

        protected static Constructor<?> constructor;
        protected static Method entryStoredMethod;
        protected static Method entryUrlMethod;

        public ResourceElement(File file) {
            this.file = file;
        }

        /**
         * Synchronized so the handler is built at most once; if construction throws, handler stays
         * null and later lookups for an archive return null.
         */
        public synchronized void ensureInitialized() {
            if (initialized) {
                return;
            }

            if (file == null || file.isDirectory()) {
                initialized = true;
                return;
            }

            try {
                if (constructor != null) {
                    handler = constructor.newInstance(file.getPath());
                }
            } catch (Exception e) {
                EfixLogger.errorWithThrowable(TAG, "maybeInit error", e);
                handler = null;
            }

            initialized = true;
        }

        /**
         * For an archive, the URL comes from the handler's getEntryUrlOrNull, and any reflection
         * failure is read as a miss.
         */
        public URL getResourceUrl(String name) {
            ensureInitialized();
            if (handler != null) {
                if (entryUrlMethod != null) {
                    try {
                        return (URL) entryUrlMethod.invoke(handler, name);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
            }

            if (file != null && file.isDirectory()) {
                // Example: directory "/d" and name "a/b.txt" resolve to the file "/d/a/b.txt",
                // returned only if it exists.
                File child = new File(file, name);
                if (child.exists()) {
                    try {
                        return child.toURI().toURL();
                    } catch (MalformedURLException e) {
                        //unexpectedly
                        throw new RuntimeException(e);
                    }
                } else {
                    return null;
                }
            }

            return null;
        }
    }
}
