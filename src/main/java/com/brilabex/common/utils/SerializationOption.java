package com.brilabex.common.utils;

/**
 * One flag of a {@link SerializationOptions} set. The option groups are the enums nested in
 * SerializationOptions (mode, import, export, security, universal and binary options).
 */
public interface SerializationOption
{
}
