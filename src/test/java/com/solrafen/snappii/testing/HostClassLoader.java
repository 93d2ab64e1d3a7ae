package com.solrafen.snappii.testing;

/**
 * The tests' system class loader: the plain one, less android.os.Build. RxJava asks the system
 * class loader for android.os.Build$VERSION to learn the platform; outside Robolectric's sandbox
 * that class can't start (it calls native code) and the Error stops every scheduler. Refused here,
 * RxJava takes the plain JVM path; inside the sandbox the app sees the real Build.
 */
public final class HostClassLoader extends ClassLoader {

    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Refuses the class and every nested one, such as Build$VERSION; all other names go to the
        // parent as usual.
        if (name.equals("android.os.Build") || name.startsWith("android.os.Build$")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
