/*
 * Hooks the dispatcher relies on: the internal-command prefix character, extra type names,
 * instance lookup for dotted names, and internal command handling.
 */
package com.peltabex.mediation.debug;

import android.support.annotation.NonNull;

import java.util.Map;

public interface INativeCommandDispatcher {
    char getInternalIdentifierChar();

    @NonNull Map<String, Class<?>> getInternalClassMap();

    @NonNull Object getClassInstance(String className);

    @NonNull CommandDispatcher.Result processInternalCommand(String commandName, Object... parameters);
}
