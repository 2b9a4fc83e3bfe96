/*
 * A map-library logger definition in which every level's method has an empty body, so all tags,
 * messages and throwables passed to it are dropped.
 */
package app.dallatia.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.log.LoggerDefinition;

public final class LoggerDefinitionImpl implements LoggerDefinition {
    /**
     * Both overloads of each level, with or without a throwable, ignore their arguments: nothing
     * is printed, stored or rethrown.
     */
    @Override
    public void v(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {}

    @Override
    public void v(@NonNull String tag, @NonNull String message) {}

    @Override
    public void d(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {}

    @Override
    public void d(@NonNull String tag, @NonNull String message) {}

    @Override
    public void i(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {}

    @Override
    public void i(@NonNull String tag, @NonNull String message) {}

    @Override
    public void w(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {}

    @Override
    public void w(@NonNull String tag, @NonNull String message) {}

    @Override
    public void e(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {}

    @Override
    public void e(@NonNull String tag, @NonNull String message) {}
}
