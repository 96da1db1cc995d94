/*
 * Stand-in for the device's EGL entry point. The framework's class makes its EGL in native code,
 * which can't load here (outside Robolectric's sandbox). This one answers an EGL10 whose current
 * context is a real one, as on Unity's render thread; no other EGL call is made by the plugin.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {
    private static final EGLContext CURRENT_CONTEXT = new EGLContextImpl(1);
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglGetCurrentContext")) {
                    return CURRENT_CONTEXT;
                }
                throw new UnsupportedOperationException(method.getName());
            });

    /**
     * Android's EGL implements every call; this proxy answers only eglGetCurrentContext and throws
     * otherwise.
     */
    public static EGL getEGL() {
        return EGL_INSTANCE;
    }
}
