/*
 * Wraps a native engine handle created from a certificate and acts as the factory for packages,
 * renderers, editors, parameter sets and recognition asset builders. The constructor creates the
 * native engine first and then wraps its configuration, so nativeRef is nonzero for the whole
 * usable lifetime. Every factory and query method calls checkNotClosed before touching nativeRef,
 * so after close they throw IllegalStateException. close releases the configuration before
 * destroying the native engine. All package creation and opening goes through one native
 * openPackage call, differing only in the path form and the PackageOpenOption ordinal passed.
 */
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.File;
import java.io.IOException;

public class Engine implements IAutoCloseable {

    /**
     * Wrapper for the native configuration, set once in the constructor and cleared to null by
     * close so that a second close skips it.
     */
    private Configuration configuration;

    /**
     * Reference to the native engine object.
     */
    long nativeRef;

    /**
     * Private so that instances come only from create, which checks the certificate for null
     * first.
     */
    private Engine(byte[] certificate) {
        nativeRef = NativeFunctions.createEngine(certificate);
        configuration = new Configuration(NativeFunctions.getConfiguration(nativeRef));
    }

    /**
     * A null certificate raises NullPointerException, not the declared IllegalArgumentException.
     */
    public static final Engine create(byte[] certificate) throws IllegalArgumentException {
        if (certificate == null) {
            throw new NullPointerException("certificate is required");
        }
        return new Engine(certificate);
    }

    @Override
    public final void close() {
        // The configuration is closed before the engine it was read from is destroyed; both guards
        // make repeated close calls do nothing.
        if (configuration != null) {
            configuration.close();
            configuration = null;
        }
        if (nativeRef != 0) {
            NativeFunctions.destroyEngine(nativeRef);
            nativeRef = 0;
        }
    }

    /**
     * Returns if the destruction of the engine has already started.
     *
     * @return true if closed.
     */
    public final boolean isClosed() {
        return (nativeRef == 0);
    }

    /**
     * Throw an IllegalStateException if the destruction of the engine has already started.
     */
    private final void checkNotClosed() {
        if (nativeRef == 0) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    public final Configuration getConfiguration() {
        checkNotClosed();
        return configuration;
    }

    public final ContentPackage createPackage(File file) throws IOException {
        checkNotClosed();
        // The enum's position, not its name, is sent to native code, so reordering
        // PackageOpenOption changes which mode is requested.
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.CREATE_NEW.ordinal()));
    }

    public final ContentPackage createPackage(String path) throws IOException {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.CREATE_NEW.ordinal()));
    }

    /**
     * Without an option, opening uses EXISTING; the File overloads pass the absolute path, so a
     * relative File is resolved against the working directory here.
     */
    public final ContentPackage openPackage(File file) throws IOException {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.EXISTING.ordinal()));
    }

    public final ContentPackage openPackage(File file, PackageOpenOption option) throws IOException {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), option.ordinal()));
    }

    public final ContentPackage openPackage(String path) throws IOException {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.EXISTING.ordinal()));
    }

    public final ContentPackage openPackage(String path, PackageOpenOption option) throws IOException {
        checkNotClosed();
        return new ContentPackage(this, NativeFunctions.openPackage(nativeRef, path, option.ordinal()));
    }

    public final void deletePackage(File file) throws IOException, IllegalArgumentException {
        checkNotClosed();
        NativeFunctions.deletePackage(nativeRef, file.getAbsolutePath());
    }

    public final void deletePackage(String path) throws IOException, IllegalArgumentException {
        checkNotClosed();
        NativeFunctions.deletePackage(nativeRef, path);
    }

    /**
     * The renderer is tied to this engine and gets the horizontal and vertical resolution
     * separately along with the target it draws to.
     */
    public final Renderer createRenderer(float dpiX, float dpiY, IRenderTarget renderTarget) {
        checkNotClosed();
        return new Renderer(this, dpiX, dpiY, renderTarget);
    }

    public final Editor createEditor(Renderer renderer) {
        checkNotClosed();
        return new Editor(this, renderer);
    }

    public final String[] getSupportedPartTypes() {
        checkNotClosed();
        return NativeFunctions.getSupportedPartTypes(nativeRef);
    }

    public final ParameterSet createParameterSet() {
        checkNotClosed();
        // The returned ParameterSet owns this native handle and destroys it in its own close.
        long nativeParameterSet = NativeFunctions.createParameterSet(nativeRef);
        return new ParameterSet(nativeParameterSet);
    }

    public final RecognitionAssetsBuilder createRecognitionAssetsBuilder() {
        checkNotClosed();
        long nativeRecognitionAssetsBuilder = NativeFunctions.createRecognitionAssetsBuilder(nativeRef);
        return new RecognitionAssetsBuilder(nativeRecognitionAssetsBuilder);
    }
}
