/*
 * Holds one implementation of an interface; build casts it to the managed interface type and
 * returns it, so a subclass only names the interface and its default.
 */
package com.obmefen.Walnut2.qrcode.executor;

/**
 * 按平台提供接口的实现；这里所有平台都用默认实现
 */
public abstract class PlatformSupportManager<T> {

    private final Class<T> managedInterface;
    private final T defaultImplementation;

    protected PlatformSupportManager(Class<T> managedInterface, T defaultImplementation) {
        this.managedInterface = managedInterface;
        this.defaultImplementation = defaultImplementation;
    }

    public final T build() {
        return managedInterface.cast(defaultImplementation);
    }
}
